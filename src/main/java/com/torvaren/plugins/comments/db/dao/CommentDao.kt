/*
 * Declares storage for comments on posts. Both replies and root comments hang off a post id. Most
 * reads come in pairs, a page of comments plus a matching count, for a post, a user, or all posts,
 * either for every comment or only for roots. Replies are read per parent instead, and there are
 * batch counts keyed by comment or post id. Likes and content are updated in place by comment id.
 */
package com.torvaren.plugins.comments.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.comments.db.model.Comment
import io.vertx.sqlclient.SqlClient

/**
 * Pages start at 1. Every query takes its SqlClient from the caller.
 */
abstract class CommentDao : Dao<Comment>(Comment::class.java) {
    abstract suspend fun init(sqlClient: SqlClient)

    abstract suspend fun add(comment: Comment, sqlClient: SqlClient): Long

    abstract suspend fun deleteById(id: Long, sqlClient: SqlClient)

    abstract suspend fun deleteByParentId(parentId: Long, sqlClient: SqlClient)

    abstract suspend fun deleteByUserId(userId: Long, sqlClient: SqlClient)

    abstract suspend fun getById(id: Long, sqlClient: SqlClient): Comment?

    abstract suspend fun countByPostId(postId: Long, sqlClient: SqlClient): Long

    abstract suspend fun getByPostId(postId: Long, page: Long?, limit: Long?, sqlClient: SqlClient): List<Comment>

    abstract suspend fun countRootByPostId(postId: Long, sqlClient: SqlClient): Long

    /**
     * Root comments are those with a null parentId. This query and countRootByPostId leave replies
     * out, while getByPostId and countByPostId include them.
     */
    abstract suspend fun getRootByPostId(postId: Long, page: Long?, limit: Long?, sqlClient: SqlClient): List<Comment>

    abstract suspend fun getAll(page: Long, limit: Long, sqlClient: SqlClient): List<Comment>

    abstract suspend fun count(sqlClient: SqlClient): Long

    abstract suspend fun getAllRoot(page: Long, limit: Long, sqlClient: SqlClient): List<Comment>

    abstract suspend fun countRoot(sqlClient: SqlClient): Long

    abstract suspend fun getRootCommentsByUserId(userId: Long, sqlClient: SqlClient): List<Comment>

    /**
     * Unlike the page-numbered queries, replies are paged after lastId, a comment id, with an Int
     * limit. Both arguments default to null, so callers may omit them.
     */
    abstract suspend fun getRepliesByParentId(
        parentId: Long,
        lastId: Long? = null,
        limit: Int? = null,
        sqlClient: SqlClient
    ): List<Comment>

    /**
     * Parents without replies are absent from the map.
     */
    abstract suspend fun getReplyCounts(commentIds: List<Long>, sqlClient: SqlClient): Map<Long, Int>

    abstract suspend fun updateLikes(id: Long, likes: Int, sqlClient: SqlClient)

    abstract suspend fun updateContent(id: Long, content: String, sqlClient: SqlClient)

    /**
     * Takes a batch of post ids and returns comment totals keyed by post id, so a list of posts
     * needs one call instead of one per post.
     */
    abstract suspend fun getCommentCounts(postIds: List<Long>, sqlClient: SqlClient): Map<Long, Int>

    abstract suspend fun getByUserId(userId: Long, page: Long, limit: Long, sqlClient: SqlClient): List<Comment>

    abstract suspend fun countByUserId(userId: Long, sqlClient: SqlClient): Long

    abstract suspend fun getParticipatedRootByUserId(userId: Long, page: Long, limit: Long, sqlClient: SqlClient): List<Comment>

    abstract suspend fun countParticipatedRootByUserId(userId: Long, sqlClient: SqlClient): Long

    abstract suspend fun getLastCommentByUserId(userId: Long, sqlClient: SqlClient): Comment?
}
