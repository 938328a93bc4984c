/*
 * Declares storage for comment likes. A like is looked up and removed by its pair of comment id
 * and user id, and all likes of a comment can be removed or counted at once. add returns a Long.
 */
package com.torvaren.plugins.comments.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.comments.db.model.CommentLike
import io.vertx.sqlclient.SqlClient

abstract class CommentLikeDao : Dao<CommentLike>(CommentLike::class.java) {
    abstract suspend fun init(sqlClient: SqlClient)

    abstract suspend fun uninstall(sqlClient: SqlClient)

    abstract suspend fun add(commentLike: CommentLike, sqlClient: SqlClient): Long

    abstract suspend fun deleteByCommentIdAndUserId(commentId: Long, userId: Long, sqlClient: SqlClient)

    abstract suspend fun deleteByCommentId(commentId: Long, sqlClient: SqlClient)

    abstract suspend fun getByCommentIdAndUserId(commentId: Long, userId: Long, sqlClient: SqlClient): CommentLike?

    abstract suspend fun countByCommentId(commentId: Long, sqlClient: SqlClient): Long
}
