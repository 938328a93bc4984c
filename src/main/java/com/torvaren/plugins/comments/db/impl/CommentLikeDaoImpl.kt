/*
 * Stores which user liked which comment in a MySQL table, one row per comment and user pair,
 * through Vert.x SQL client calls that suspend with coAwait. init must run before the other
 * methods, since it creates the table they read and write, and uninstall drops that table with all
 * its rows. Every method takes its SqlClient from the caller, so the caller decides whether the
 * statements share a connection or transaction.
 */
package com.torvaren.plugins.comments.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.comments.db.dao.CommentLikeDao
import com.torvaren.plugins.comments.db.model.CommentLike
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

@Dao
@Lazy
@Scope("singleton")
class CommentLikeDaoImpl : CommentLikeDao() {
    override suspend fun init(sqlClient: SqlClient) {
        // The unique index on commentId and userId lets each user like a given comment at most
        // once, which add and getByCommentIdAndUserId both rely on.
        sqlClient.query(
            """
                            CREATE TABLE IF NOT EXISTS `${tablePrefix}${tableName}` (
                              `id` bigint NOT NULL AUTO_INCREMENT,
                              `commentId` bigint NOT NULL,
                              `userId` bigint NOT NULL,
                              `createdAt` BIGINT(20) NOT NULL,
                              PRIMARY KEY (`id`),
                              UNIQUE INDEX (`commentId`, `userId`),
                              INDEX (`commentId`)
                            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Comment likes table.';
                        """
        ).execute().coAwait()
    }

    override suspend fun add(commentLike: CommentLike, sqlClient: SqlClient): Long {
        // INSERT IGNORE turns a repeated like by the same user on the same comment into a skipped
        // row instead of a duplicate-key error.
        val sql =
            "INSERT IGNORE INTO `$tablePrefix$tableName` (`commentId`, `userId`, `createdAt`) VALUES (?, ?, ?)"
        val rows = sqlClient.preparedQuery(sql).execute(
            Tuple.of(
                commentLike.commentId,
                commentLike.userId,
                commentLike.createdAt
            )
        ).coAwait()
        return rows.property(MySQLClient.LAST_INSERTED_ID)
    }

    override suspend fun deleteByCommentIdAndUserId(commentId: Long, userId: Long, sqlClient: SqlClient) {
        sqlClient.preparedQuery(
            "DELETE FROM `$tablePrefix$tableName` WHERE `commentId` = ? AND `userId` = ?"
        ).execute(Tuple.of(commentId, userId)).coAwait()
    }

    override suspend fun deleteByCommentId(commentId: Long, sqlClient: SqlClient) {
        sqlClient.preparedQuery(
            "DELETE FROM `$tablePrefix$tableName` WHERE `commentId` = ?"
        ).execute(Tuple.of(commentId)).coAwait()
    }

    override suspend fun getByCommentIdAndUserId(commentId: Long, userId: Long, sqlClient: SqlClient): CommentLike? {
        val fieldNames = fields.toTableQuery()
        val rows = sqlClient.preparedQuery(
            "SELECT $fieldNames FROM `$tablePrefix$tableName` WHERE `commentId` = ? AND `userId` = ?"
        ).execute(Tuple.of(commentId, userId)).coAwait()
        // The unique pair index allows at most one matching row, so this yields that row's entity,
        // or null when the user has not liked the comment.
        return rows.toEntities().getOrNull(0)
    }

    override suspend fun countByCommentId(commentId: Long, sqlClient: SqlClient): Long {
        val rows = sqlClient.preparedQuery(
            "SELECT COUNT(*) FROM `$tablePrefix$tableName` WHERE `commentId` = ?"
        ).execute(Tuple.of(commentId)).coAwait()
        // COUNT(*) without GROUP BY always yields exactly one row, holding 0 when the comment has
        // no likes, so first() has a row to read.
        return rows.first().getLong(0)
    }

    override suspend fun uninstall(sqlClient: SqlClient) {
        sqlClient.query("DROP TABLE IF EXISTS `$tablePrefix$tableName`").execute().coAwait()
    }
}
