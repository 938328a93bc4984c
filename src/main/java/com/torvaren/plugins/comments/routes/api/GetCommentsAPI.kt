/*
 * Serves a GET endpoint that returns one page of root comments for a post. Each comment comes with
 * up to three replies, author usernames and permission groups, whether the caller liked it, and
 * the page totals and comment setting for the post. The validation handler checks postId and page
 * before handle runs. Handle then does all its reads through one SQL client taken from the
 * database manager. The auth, database and permission beans are looked up lazily from the plugin's
 * application context on first use, not when the class is built.
 */
package com.torvaren.plugins.comments.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.auth.PermissionManager
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.comments.CommentsPlugin
import com.torvaren.plugins.comments.db.dao.CommentDao
import com.torvaren.plugins.comments.db.dao.CommentLikeDao
import com.torvaren.plugins.comments.db.dao.PostCommentSettingsDao
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import kotlin.math.ceil

@Endpoint
class GetCommentsAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao,
    private val commentLikeDao: CommentLikeDao,
    private val postCommentSettingsDao: PostCommentSettingsDao
) : Api() {
    override val paths = listOf(Path("/api/comments/:postId", RouteType.GET))
    private val authProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    private val databaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }
    private val permissionManager by lazy { plugin.applicationContext.getBean(PermissionManager::class.java) }

    /**
     * postId is a required numeric path parameter and page is an optional numeric query parameter.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler =
        ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(Parameters.param("postId", Schemas.numberSchema()))
            .queryParameter(Parameters.optionalParam("page", Schemas.numberSchema()))
            .build()

    override suspend fun handle(context: RoutingContext): Result {
        val postId = context.pathParam("postId").toLong()
        // When page is absent, the first page is used. If page is repeated, only its first value
        // counts.
        val page = context.queryParam("page").firstOrNull()?.toLong() ?: 1L
        val pageSize = 10L

        val loggedIn = authProvider.isLoggedIn(context)

        val sqlClient = databaseManager.getSqlClient()
        val total = commentDao.countRootByPostId(postId, sqlClient)
        // Rounds up so a partial last page still counts. With 23 root comments and 10 per page,
        // 2.3 becomes 3. A post with no comments reports 1 page, not 0.
        val totalPage = if (total == 0L) 1L else ceil(total.toDouble() / pageSize).toLong()
        val comments = commentDao.getRootByPostId(postId, page, pageSize, sqlClient)

        // Batch-fetch reply counts for all root comments in one call
        val replyCounts = commentDao.getReplyCounts(
            commentIds = comments.map { it.id },
            sqlClient = sqlClient
        )

        // userId stays null for anonymous callers, and that null turns off every like lookup
        // below.
        val userId = if (loggedIn) {
            authProvider.getUserIdFromRoutingContext(context)
        } else {
            null
        }

        // Replies are fetched with one DAO call per root comment, each capped at 3. A full page
        // therefore makes up to 10 of these calls.
        val commentsWithReplies = comments.map { comment ->
            val replies = commentDao.getRepliesByParentId(comment.id, null, 3, sqlClient)
            Pair(comment, replies)
        }

        // Author ids from root comments and shown replies are merged and deduplicated, so each
        // username is requested once. Comments without a userId are skipped.
        val allUserIds = (
            comments.mapNotNull { it.userId } +
                commentsWithReplies.flatMap { (_, replies) -> replies.mapNotNull { it.userId } }
            ).toSet().toList()

        // Skips the username query when no comment on the page has an author.
        val usernames = if (allUserIds.isEmpty()) {
            emptyMap()
        } else {
            databaseManager.getUserDao().getUsernameByListOfId(allUserIds, sqlClient)
        }

        val commentsResult = commentsWithReplies.map { (comment, replies) ->
            val isLiked = if (userId != null) {
                // A like counts when a like row exists for this comment and user. Anonymous
                // callers always get false.
                commentLikeDao.getByCommentIdAndUserId(comment.id, userId, sqlClient) != null
            } else {
                false
            }

            val repliesResult = replies.map { reply ->
                val replyIsLiked = if (userId != null) {
                    commentLikeDao.getByCommentIdAndUserId(reply.id, userId, sqlClient) != null
                } else {
                    false
                }
                // Permission group is looked up per reply and is null when the reply has no
                // author.
                val replyUserGroup = reply.userId?.let { permissionManager.getPermissionGroup(it) }

                mapOf(
                    "id" to reply.id,
                    "postId" to reply.postId,
                    "userId" to reply.userId,
                    "username" to (reply.userId?.let { usernames[it] } ?: "-"),
                    "content" to reply.content,
                    "likes" to reply.likes,
                    "parentId" to reply.parentId,
                    "createdAt" to reply.createdAt,
                    "updatedAt" to reply.updatedAt,
                    "isLiked" to replyIsLiked,
                    "userGroup" to replyUserGroup?.let {
                        mapOf(
                            "name" to it.name,
                            "displayName" to it.displayName
                        )
                    }
                )
            }

            val commentUserGroup = comment.userId?.let { permissionManager.getPermissionGroup(it) }

            mapOf(
                "id" to comment.id,
                "postId" to comment.postId,
                "userId" to comment.userId,
                "username" to (comment.userId?.let { usernames[it] } ?: "-"),
                "content" to comment.content,
                "likes" to comment.likes,
                "parentId" to comment.parentId,
                "createdAt" to comment.createdAt,
                "updatedAt" to comment.updatedAt,
                "isLiked" to isLiked,
                "replyCount" to (replyCounts[comment.id] ?: 0),
                "replies" to repliesResult,
                "userGroup" to commentUserGroup?.let {
                    mapOf(
                        "name" to it.name,
                        "displayName" to it.displayName
                    )
                }
            )
        }

        val settings = postCommentSettingsDao.get(postId, sqlClient)
        // Comments count as enabled when the post has no settings row.
        val commentsEnabled = settings?.enabled ?: true

        // totalComments is the number of root comments only, the same count used for totalPage.
        return Successful(
            mapOf(
                "comments" to commentsResult,
                "totalPage" to totalPage,
                "totalComments" to total,
                "commentsEnabled" to commentsEnabled
            )
        )
    }
}
