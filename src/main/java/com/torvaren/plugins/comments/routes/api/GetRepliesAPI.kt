/*
 * Serves a GET endpoint that returns one page of at most three replies to a comment, each enriched
 * for display. handle reads the numeric path and query values, loads the replies, then fetches
 * usernames for the distinct author ids in a single batch. It then checks, reply by reply, whether
 * the logged-in user liked it and looks up the author's permission group. The list is returned
 * inside Successful under the key "replies".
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
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters.optionalParam
import io.vertx.ext.web.validation.builder.Parameters.param
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.numberSchema

@Endpoint
class GetRepliesAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao,
    private val commentLikeDao: CommentLikeDao
) : Api() {
    override val paths = listOf(
        Path(
            "/api/comments/replies/:commentId",
            RouteType.GET
        )
    )

    /**
     * These beans are fetched lazily from the plugin's application context on first use, not when
     * the endpoint is constructed.
     */
    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }
    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }
    private val permissionManager: PermissionManager by lazy {
        plugin.applicationContext.getBean(PermissionManager::class.java)
    }

    /**
     * commentId is a required path value and lastId an optional query value; both are declared
     * against a number schema.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(param("commentId", numberSchema()))
            .queryParameter(optionalParam("lastId", numberSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        val commentId = context.pathParam("commentId").toLong()
        // getOrNull(0) takes the first lastId value, or null when the parameter is absent, and
        // that value goes straight to getRepliesByParentId.
        val lastId = context.queryParam("lastId").getOrNull(0)?.toLong()
        // The page size is fixed here and cannot be set by the caller.
        val limit = 3
        val loggedIn = authProvider.isLoggedIn(context)
        val sqlClient = databaseManager.getSqlClient()

        val replies = commentDao.getRepliesByParentId(commentId, lastId, limit, sqlClient)
        // Null author ids are dropped and duplicates removed, so replies by users 5, 5 and null
        // give [5].
        val userIds = replies.mapNotNull { it.userId }.toSet().toList()

        // The username query is skipped when no reply has an author.
        val usernames = if (userIds.isEmpty()) {
            emptyMap()
        } else {
            databaseManager.userDao.getUsernameByListOfId(userIds, sqlClient)
        }

        val resultReplies = replies.map { reply ->
            val isLiked = if (loggedIn) {
                // Anonymous visitors always get false; for a logged-in user one like lookup runs
                // per reply, so a full page costs three queries.
                val userId = authProvider.getUserIdFromRoutingContext(context)
                commentLikeDao.getByCommentIdAndUserId(reply.id, userId, sqlClient) != null
            } else false

            // No group lookup happens for replies that have no userId, and userGroup is then null.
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
                "isLiked" to isLiked,
                "userGroup" to replyUserGroup?.let {
                    // Only the group's name and displayName are exposed.
                    mapOf("name" to it.name, "displayName" to it.displayName)
                }
            )
        }

        return Successful(mapOf("replies" to resultReplies))
    }
}
