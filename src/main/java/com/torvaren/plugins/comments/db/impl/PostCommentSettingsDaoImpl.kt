/*
 * Keeps one on or off flag per post in a MySQL table, written by set and read by get. init must
 * create the table before either is used, and uninstall drops it along with its rows.
 */
package com.torvaren.plugins.comments.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.comments.db.dao.PostCommentSettingsDao
import com.torvaren.plugins.comments.db.model.PostCommentSettings
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

@Dao
@Lazy
@Scope("singleton")
class PostCommentSettingsDaoImpl : PostCommentSettingsDao() {
    override suspend fun init(sqlClient: SqlClient) {
        sqlClient.query(
            """
            CREATE TABLE IF NOT EXISTS `$tablePrefix$tableName` (
                `id` bigint NOT NULL AUTO_INCREMENT,
                `postId` bigint NOT NULL,
                `enabled` tinyint(1) NOT NULL DEFAULT 1,
                PRIMARY KEY (`id`),
                UNIQUE KEY `unique_post` (`postId`)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
        """
        ).execute().coAwait()
    }

    /**
     * Upsert keyed on the unique postId: the first call for a post inserts a row and later calls
     * only overwrite enabled, so set(5, false) then set(5, true) leaves one row for post 5 with
     * enabled 1.
     */
    override suspend fun set(postId: Long, enabled: Boolean, sqlClient: SqlClient) {
        sqlClient.preparedQuery(
            """
            INSERT INTO `$tablePrefix$tableName` (postId, enabled)
            VALUES (?, ?)
            ON DUPLICATE KEY UPDATE enabled = VALUES(enabled)
        """.trimIndent()
        ).execute(Tuple.of(postId, enabled)).coAwait()
    }

    override suspend fun get(postId: Long, sqlClient: SqlClient): PostCommentSettings? {
        val fieldNames = fields.toTableQuery()
        val rows = sqlClient.preparedQuery(
            "SELECT $fieldNames FROM `$tablePrefix$tableName` WHERE `postId` = ?"
        ).execute(Tuple.of(postId)).coAwait()
        // Null means set was never called for this post; the column default of 1 never applies
        // here, because set always supplies enabled.
        return rows.toEntities().getOrNull(0)
    }

    override suspend fun uninstall(sqlClient: SqlClient) {
        sqlClient.query("DROP TABLE IF EXISTS `$tablePrefix$tableName`").execute().coAwait()
    }
}
