/*
 * Handles a POST to /api/comments. The request body is first checked against a JSON schema. handle
 * then confirms the post exists and is published, that comments are enabled for it, that the user
 * holds the configured comment or reply permission, that a reply targets a top-level comment of
 * the same post, and that the user's cooldown has passed. Only after all of these checks is the
 * comment stored and returned with the author's username and permission group. A single SQL client
 * is fetched per request and used for every lookup and for the insert.
 */
package com.torvaren.plugins.comments.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.auth.PermissionManager
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.BadRequest
import com.torvaren.platform.error.NoPermission
import com.torvaren.platform.error.NotFound
import com.torvaren.platform.error.RateLimited
import com.torvaren.platform.model.LoggedInApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.platform.util.PostStatus
import com.torvaren.plugins.comments.CommentsPlugin
import com.torvaren.plugins.comments.config.CommentsConfig
import com.torvaren.plugins.comments.db.dao.CommentDao
import com.torvaren.plugins.comments.db.dao.PostCommentSettingsDao
import com.torvaren.plugins.comments.db.model.Comment
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.RequestPredicate
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class AddCommentAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao,
    private val postCommentSettingsDao: PostCommentSettingsDao
) : LoggedInApi() {

    override val paths: List<Path> = listOf(
        Path("/api/comments", RouteType.POST)
    )

    /**
     * Resolved on first access rather than at construction, and then reused for every request.
     */
    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val permissionManager: PermissionManager by lazy {
        plugin.applicationContext.getBean(PermissionManager::class.java)
    }

    private val configManager: PluginConfigManager<CommentsConfig> by lazy {
        // Comes from the plugin's own bean context, not the application context. The generic cast
        // is unchecked at runtime because of type erasure.
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CommentsConfig>
    }

    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    /**
     * postId and content are required and parentId is optional. BODY_REQUIRED rejects requests
     * with no body before handle runs.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .body(
                Bodies.json(
                    Schemas.objectSchema()
                        .requiredProperty("postId", Schemas.numberSchema())
                        .requiredProperty("content", Schemas.stringSchema())
                        .optionalProperty("parentId", Schemas.numberSchema())
                )
            ).predicate(RequestPredicate.BODY_REQUIRED)
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        val body = context.body().asJsonObject()
        val postId = body.getLong("postId")

        val sqlClient = databaseManager.getSqlClient()

        val post = databaseManager.postDao.getById(postId, sqlClient) ?: throw NotFound()

        // An unpublished post gets the same NotFound as a missing one.
        if (post.status != PostStatus.PUBLISHED)
            throw NotFound()

        val settings = postCommentSettingsDao.get(postId, sqlClient)
        // If the post has no settings row, comments count as enabled.
        if (settings != null && !settings.enabled)
            throw NoPermission("Comments are disabled for this post")

        val userId = authProvider.getUserIdFromRoutingContext(context)
        // Throws if no username exists for the user id.
        val username = databaseManager.userDao.getUsernameFromUserId(userId, sqlClient)!!

        // If parentId is present but null, getLong yields null, so the request is treated as a
        // top-level comment.
        val parentId = if (body.containsKey("parentId")) body.getLong("parentId") else null

        if (parentId == null) {
            val commentPermission = configManager.config.commentPermission
            // An empty permission string means no permission check is done.
            if (commentPermission.isNotEmpty() && !permissionManager.hasPermissionNode(userId, commentPermission))
                throw NoPermission()
        } else {
            if (!configManager.config.repliesEnabled)
                // This case returns BadRequest as the result instead of throwing it.
                return BadRequest()

            val replyPermission = configManager.config.replyPermission
            if (replyPermission.isNotEmpty() && !permissionManager.hasPermissionNode(userId, replyPermission))
                throw NoPermission()

            // Replies are only allowed to existing top-level comments of the same post
            val parentComment = commentDao.getById(parentId, sqlClient)
            // Because the parent must itself have no parent, replies are only ever one level deep.
            if (parentComment == null || parentComment.parentId != null || parentComment.postId != postId)
                return BadRequest()
        }

        // Cooldown is configured in seconds
        if (configManager.config.cooldown > 0) {
            val lastComment = commentDao.getLastCommentByUserId(userId, sqlClient)
            if (lastComment != null) {
                val timeDiff = System.currentTimeMillis() - lastComment.createdAt
                // createdAt is compared as epoch milliseconds. For example, with a cooldown of 30,
                // the limit is 30000 ms; a last comment 12000 ms ago gives timeDiff 12000 < 30000,
                // so RateLimited is thrown.
                if (timeDiff < configManager.config.cooldown * 1000L)
                    throw RateLimited()
            }
        }

        val comment = Comment(
            postId = postId,
            userId = userId,
            content = body.getString("content"),
            parentId = parentId
        )

        val id = commentDao.add(comment, sqlClient)
        // Only the id is set from the database. likes, createdAt and updatedAt in the response are
        // whatever values the new Comment object holds.
        comment.id = id

        // Null when the user has no permission group; the response then carries a null userGroup.
        val userGroup = permissionManager.getPermissionGroup(userId)?.let {
            mapOf("name" to it.name, "displayName" to it.displayName)
        }

        // isLiked and replyCount are fixed values, since nobody can have liked or replied to a
        // comment that was just created.
        return Successful(mapOf("comment" to mapOf(
            "id" to comment.id,
            "postId" to comment.postId,
            "userId" to comment.userId,
            "username" to username,
            "content" to comment.content,
            "likes" to comment.likes,
            "parentId" to comment.parentId,
            "createdAt" to comment.createdAt,
            "updatedAt" to comment.updatedAt,
            "isLiked" to false,
            "replyCount" to 0,
            "userGroup" to userGroup
        )))
    }
}
