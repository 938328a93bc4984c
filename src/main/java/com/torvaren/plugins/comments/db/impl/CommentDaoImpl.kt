/*
 * Stores and reads comments in a MySQL table through a Vert.x SqlClient, with each method building
 * one SQL statement and suspending until it completes. The table name comes from tablePrefix and
 * tableName, and rows are mapped back to Comment with toEntities. Threads are modelled with a
 * nullable parentId, where NULL marks a root comment and a value points at the comment being
 * replied to. init must run before the other methods so the table exists. Callers pass in the
 * SqlClient, so whether several calls share a transaction is up to them.
 */
package com.torvaren.plugins.comments.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.comments.db.dao.CommentDao
import com.torvaren.plugins.comments.db.model.Comment
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

/**
 * The class keeps no mutable state of its own, and every query runs on the client passed in. That
 * lets the one singleton instance serve both pooled connections and transaction connections.
 */
@Dao
@Lazy
@Scope("singleton")
class CommentDaoImpl : CommentDao() {
    /**
     * IF NOT EXISTS makes this safe to run on every start. createdAt and updatedAt hold epoch
     * milliseconds, matching System.currentTimeMillis() in the update methods. parentId is the
     * only nullable column, and only postId is indexed.
     */
    override suspend fun init(sqlClient: SqlClient) {
        val initQuery = """
                            CREATE TABLE IF NOT EXISTS `$tablePrefix$tableName` (
                              `id` bigint NOT NULL AUTO_INCREMENT,
                              `postId` bigint NOT NULL,
                              `userId` bigint NOT NULL,
                              `content` MEDIUMTEXT NOT NULL,
                              `likes` int NOT NULL DEFAULT 0,
                              `parentId` bigint,
                              `createdAt` BIGINT(20) NOT NULL,
                              `updatedAt` BIGINT(20) NOT NULL,
                              PRIMARY KEY (`id`),
                              INDEX (`postId`)
                            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Comments table.';
                        """

        sqlClient.query(initQuery).execute().coAwait()
    }

    /**
     * Drops the table along with every comment in it. IF EXISTS keeps a repeated uninstall from
     * failing.
     */
    suspend fun uninstall(sqlClient: SqlClient) {
        sqlClient.query(
            "DROP TABLE IF EXISTS `$tablePrefix$tableName`"
        ).execute().coAwait()
    }

    /**
     * comment.id is not written, so AUTO_INCREMENT assigns it. The new id is read from MySQL's
     * LAST_INSERTED_ID property of the result. A null parentId stores a root comment.
     */
    override suspend fun add(comment: Comment, sqlClient: SqlClient): Long {
        val query =
            "INSERT INTO `$tablePrefix$tableName` (`postId`, `userId`, `content`, `likes`, `parentId`, `createdAt`, `updatedAt`) VALUES (?, ?, ?, ?, ?, ?, ?)"

        val result = sqlClient.preparedQuery(query).execute(
            Tuple.of(
                comment.postId,
                comment.userId,
                comment.content,
                comment.likes,
                comment.parentId,
                comment.createdAt,
                comment.updatedAt
            )
        )
            .coAwait()

        return result.property(MySQLClient.LAST_INSERTED_ID)
    }

    /**
     * Deletes only this row. Its replies keep pointing at the deleted id unless deleteByParentId
     * is also called.
     */
    override suspend fun deleteById(id: Long, sqlClient: SqlClient) {
        val query = "DELETE FROM `$tablePrefix$tableName` WHERE `id` = ?"
        sqlClient.preparedQuery(query).execute(Tuple.of(id)).coAwait()
    }

    /**
     * Deletes direct children only. Rows whose parentId points at one of those children are left
     * in place.
     */
    override suspend fun deleteByParentId(parentId: Long, sqlClient: SqlClient) {
        val query = "DELETE FROM `$tablePrefix$tableName` WHERE `parentId` = ?"
        sqlClient.preparedQuery(query).execute(Tuple.of(parentId)).coAwait()
    }

    override suspend fun deleteByUserId(userId: Long, sqlClient: SqlClient) {
        val query = "DELETE FROM `$tablePrefix$tableName` WHERE `userId` = ?"
        sqlClient.preparedQuery(query).execute(Tuple.of(userId)).coAwait()
    }

    /**
     * No matching row gives an empty list, so getOrNull(0) returns null instead of throwing.
     */
    override suspend fun getById(id: Long, sqlClient: SqlClient): Comment? {
        val query = "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `id` = ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(id)).coAwait()
        return result.toEntities().getOrNull(0)
    }

    /**
     * COUNT with no GROUP BY yields one row even when nothing matches, so the size check is only a
     * guard. Replies are counted along with root comments.
     */
    override suspend fun countByPostId(postId: Long, sqlClient: SqlClient): Long {
        val query = "SELECT COUNT(`id`) FROM `$tablePrefix$tableName` WHERE `postId` = ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(postId)).coAwait()
        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    /**
     * Paging needs both page and limit; if either is null, every comment on the post is returned.
     * page is 1-based: page 3 with limit 20 gives offset 40, which returns rows 41 to 60, newest
     * first. Replies are mixed in with root comments.
     */
    override suspend fun getByPostId(postId: Long, page: Long?, limit: Long?, sqlClient: SqlClient): List<Comment> {
        return if (page != null && limit != null) {
            val offset = (page - 1) * limit
            val query =
                "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `postId` = ? ORDER BY `createdAt` DESC LIMIT ? OFFSET ?"
            val result = sqlClient.preparedQuery(query).execute(Tuple.of(postId, limit, offset)).coAwait()
            result.toEntities()
        } else {
            // No pagination
            val query =
                "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `postId` = ? ORDER BY `createdAt` DESC"
            val result = sqlClient.preparedQuery(query).execute(Tuple.of(postId)).coAwait()
            result.toEntities()
        }
    }

    /**
     * Same as countByPostId but restricted to rows with a NULL parentId, which pairs it with
     * getRootByPostId for page totals.
     */
    override suspend fun countRootByPostId(postId: Long, sqlClient: SqlClient): Long {
        val query =
            "SELECT COUNT(`id`) FROM `$tablePrefix$tableName` WHERE `postId` = ? AND `parentId` IS NULL"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(postId)).coAwait()
        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    /**
     * Uses the same 1-based offset arithmetic and the same null fallback as getByPostId, but
     * returns only root comments.
     */
    override suspend fun getRootByPostId(
        postId: Long,
        page: Long?,
        limit: Long?,
        sqlClient: SqlClient
    ): List<Comment> {
        return if (page != null && limit != null) {
            val offset = (page - 1) * limit
            val query =
                "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `postId` = ? AND `parentId` IS NULL ORDER BY `createdAt` DESC LIMIT ? OFFSET ?"
            val result = sqlClient.preparedQuery(query).execute(Tuple.of(postId, limit, offset)).coAwait()
            result.toEntities()
        } else {
            val query =
                "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `postId` = ? AND `parentId` IS NULL ORDER BY `createdAt` DESC"
            val result = sqlClient.preparedQuery(query).execute(Tuple.of(postId)).coAwait()
            result.toEntities()
        }
    }

    /**
     * Both page and limit are required here; there is no unpaged branch.
     */
    override suspend fun getAll(page: Long, limit: Long, sqlClient: SqlClient): List<Comment> {
        val offset = (page - 1) * limit
        val query =
            "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` ORDER BY `createdAt` DESC LIMIT ? OFFSET ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(limit, offset)).coAwait()
        return result.toEntities()
    }

    override suspend fun count(sqlClient: SqlClient): Long {
        val query = "SELECT COUNT(`id`) FROM `$tablePrefix$tableName`"
        val result = sqlClient.query(query).execute().coAwait()
        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    /**
     * Root-only counterpart of getAll, sized by countRoot.
     */
    override suspend fun getAllRoot(page: Long, limit: Long, sqlClient: SqlClient): List<Comment> {
        val offset = (page - 1) * limit
        val query =
            "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `parentId` IS NULL ORDER BY `createdAt` DESC LIMIT ? OFFSET ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(limit, offset)).coAwait()
        return result.toEntities()
    }

    override suspend fun countRoot(sqlClient: SqlClient): Long {
        val query = "SELECT COUNT(`id`) FROM `$tablePrefix$tableName` WHERE `parentId` IS NULL"
        val result = sqlClient.query(query).execute().coAwait()
        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    /**
     * The SQL text and the params list are extended in step, so each placeholder lines up with its
     * value. Example: lastId 50 and limit 10 give WHERE parentId = ? AND id < ? ORDER BY createdAt
     * DESC LIMIT ?. That query returns up to 10 replies with ids below 50.
     */
    override suspend fun getRepliesByParentId(
        parentId: Long,
        lastId: Long?,
        limit: Int?,
        sqlClient: SqlClient
    ): List<Comment> {
        val query = StringBuilder(
            "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `parentId` = ?"
        )
        val params = mutableListOf<Any?>(parentId)

        if (lastId != null) {
            // Cursor-based pagination: get comments with ID less than lastId (older)
            query.append(" AND `id` < ?")
            params.add(lastId)
        }

        query.append(" ORDER BY `createdAt` DESC")

        if (limit != null) {
            query.append(" LIMIT ?")
            params.add(limit)
        }

        val result = sqlClient.preparedQuery(query.toString()).execute(Tuple.from(params)).coAwait()
        return result.toEntities()
    }

    /**
     * Returns early because the query would otherwise end in an empty IN (). One placeholder is
     * generated per id. Ids with no replies get no group row, so they are missing from the map
     * rather than mapped to 0.
     */
    override suspend fun getReplyCounts(commentIds: List<Long>, sqlClient: SqlClient): Map<Long, Int> {
        if (commentIds.isEmpty()) return emptyMap()

        val placeholders = commentIds.joinToString(",") { "?" }
        val query =
            "SELECT parentId, COUNT(*) as count FROM `$tablePrefix$tableName` WHERE parentId IN ($placeholders) GROUP BY parentId"
        val result = sqlClient.preparedQuery(query).execute(Tuple.from(commentIds)).coAwait()

        return result.associate { row -> row.getLong("parentId") to row.getInteger("count") }
    }

    /**
     * Writes the given total rather than adding to it, so the caller must compute the new count.
     * updatedAt is refreshed as well.
     */
    override suspend fun updateLikes(id: Long, likes: Int, sqlClient: SqlClient) {
        val query = "UPDATE `$tablePrefix$tableName` SET `likes` = ?, `updatedAt` = ? WHERE `id` = ?"
        sqlClient.preparedQuery(query).execute(Tuple.of(likes, System.currentTimeMillis(), id)).coAwait()
    }

    /**
     * Replaces the whole content and stamps updatedAt with the current time.
     */
    override suspend fun updateContent(id: Long, content: String, sqlClient: SqlClient) {
        val query = "UPDATE `$tablePrefix$tableName` SET `content` = ?, `updatedAt` = ? WHERE `id` = ?"
        sqlClient.preparedQuery(query).execute(Tuple.of(content, System.currentTimeMillis(), id)).coAwait()
    }

    /**
     * Works like getReplyCounts but groups by post, so replies count toward each post's total.
     * Posts with no comments are absent from the map.
     */
    override suspend fun getCommentCounts(postIds: List<Long>, sqlClient: SqlClient): Map<Long, Int> {
        if (postIds.isEmpty()) return emptyMap()

        val placeholders = postIds.joinToString(",") { "?" }
        val query =
            "SELECT postId, COUNT(*) as count FROM `$tablePrefix$tableName` WHERE postId IN ($placeholders) GROUP BY postId"
        val result = sqlClient.preparedQuery(query).execute(Tuple.from(postIds)).coAwait()

        return result.associate { row -> row.getLong("postId") to row.getInteger("count") }
    }

    /**
     * Uses the same 1-based paging as getAll, filtered to one author.
     */
    override suspend fun getByUserId(userId: Long, page: Long, limit: Long, sqlClient: SqlClient): List<Comment> {
        val offset = (page - 1) * limit
        val query =
            "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `userId` = ? ORDER BY `createdAt` DESC LIMIT ? OFFSET ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(userId, limit, offset)).coAwait()
        return result.toEntities()
    }

    /**
     * Returns all of the user's root comments unpaged and without ORDER BY, so row order is
     * whatever MySQL returns.
     */
    override suspend fun getRootCommentsByUserId(userId: Long, sqlClient: SqlClient): List<Comment> {
        val query =
            "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `userId` = ? AND `parentId` IS NULL"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(userId)).coAwait()
        return result.toEntities()
    }

    override suspend fun countByUserId(userId: Long, sqlClient: SqlClient): Long {
        val query = "SELECT COUNT(`id`) FROM `$tablePrefix$tableName` WHERE `userId` = ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(userId)).coAwait()
        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    /**
     * IFNULL(parentId, id) maps a reply to the comment it answers and a root to itself. The outer
     * query then loads those comments. Example: a user who replied twice under 7 and wrote root 9
     * gets comments 7 and 9, each listed once.
     */
    override suspend fun getParticipatedRootByUserId(
        userId: Long,
        page: Long,
        limit: Long,
        sqlClient: SqlClient
    ): List<Comment> {
        val offset = (page - 1) * limit
        val query = """
            SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` 
            WHERE `id` IN (
                SELECT DISTINCT IFNULL(parentId, id) 
                FROM `$tablePrefix$tableName` 
                WHERE `userId` = ?
            )
            ORDER BY `createdAt` DESC 
            LIMIT ? OFFSET ?
        """.trimIndent()

        val result = sqlClient.preparedQuery(query).execute(Tuple.of(userId, limit, offset)).coAwait()
        return result.toEntities()
    }

    /**
     * Uses the same IFNULL expression with DISTINCT, so the total matches the rows
     * getParticipatedRootByUserId can page through.
     */
    override suspend fun countParticipatedRootByUserId(userId: Long, sqlClient: SqlClient): Long {
        val query =
            "SELECT COUNT(DISTINCT IFNULL(parentId, id)) FROM `$tablePrefix$tableName` WHERE `userId` = ?"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(userId)).coAwait()
        if (result.size() == 0) return 0
        return result.toList()[0].getLong(0)
    }

    /**
     * Sorting by createdAt descending with LIMIT 1 picks the newest comment. A user with no
     * comments gets null.
     */
    override suspend fun getLastCommentByUserId(userId: Long, sqlClient: SqlClient): Comment? {
        val query =
            "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `userId` = ? ORDER BY `createdAt` DESC LIMIT 1"
        val result = sqlClient.preparedQuery(query).execute(Tuple.of(userId)).coAwait()
        return result.toEntities().getOrNull(0)
    }
}
