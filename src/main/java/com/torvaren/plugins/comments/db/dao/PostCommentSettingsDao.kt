package com.torvaren.plugins.comments.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.comments.db.model.PostCommentSettings
import io.vertx.sqlclient.SqlClient

/**
 * One row per post; a post without a row has comments enabled.
 */
abstract class PostCommentSettingsDao : Dao<PostCommentSettings>(PostCommentSettings::class.java) {
    abstract suspend fun init(sqlClient: SqlClient)

    abstract suspend fun uninstall(sqlClient: SqlClient)

    abstract suspend fun set(postId: Long, enabled: Boolean, sqlClient: SqlClient)

    abstract suspend fun get(postId: Long, sqlClient: SqlClient): PostCommentSettings?
}
