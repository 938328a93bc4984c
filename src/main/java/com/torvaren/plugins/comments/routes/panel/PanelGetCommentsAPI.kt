/*
 * Serves one page of a post's root comments for the panel, with each comment's reply count, author
 * username and permission group, plus page totals and whether comments are enabled. The validation
 * handler checks that postId and an optional commentsPage are numbers before handle runs. handle
 * checks the permission first, then runs all its queries through one SQL client from the database
 * manager. The three services are fetched from the plugin's application context only on first use.
 */
package com.torvaren.plugins.comments.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.auth.PermissionManager
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.comments.CommentsPlugin
import com.torvaren.plugins.comments.db.dao.CommentDao
import com.torvaren.plugins.comments.db.dao.PostCommentSettingsDao
import com.torvaren.plugins.comments.permission.ManageCommentsPermission
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import kotlin.math.ceil

@Endpoint
class PanelGetCommentsAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao,
    private val postCommentSettingsDao: PostCommentSettingsDao
) : PanelApi() {
    override val paths = listOf(
        Path(path = "/api/panel/comments/:postId", type = RouteType.GET),
    )

    // Lazy getters for services from plugin
    private val databaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }
    private val authProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    private val permissionManager by lazy { plugin.applicationContext.getBean(PermissionManager::class.java) }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .pathParameter(
                Parameters.param("postId", Schemas.numberSchema())
            )
            .queryParameter(
                Parameters.optionalParam("commentsPage", Schemas.numberSchema())
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // The permission check runs before any parameter is read or any query is made.
        authProvider.requirePermission(ManageCommentsPermission(), context)

        val postId = context.pathParam("postId").toLong()
        val parameters = getParameters(context)
        // A missing commentsPage means page 1, and each page holds at most 10 comments.
        val page = parameters.queryParameter("commentsPage")?.long ?: 1
        val limit = 10L

        val sqlClient = databaseManager.getSqlClient()

        val totalComments = commentDao.countRootByPostId(postId, sqlClient)
        // Only root comments are counted, so replies never add pages. For example, 25 comments
        // give ceil(2.5) = 3 pages. Zero comments give 1 page rather than 0.
        val totalPages = if (totalComments == 0L) 1L else ceil(totalComments.toDouble() / limit).toLong()

        // Get root comments
        val comments = commentDao.getRootByPostId(postId, page, limit, sqlClient)

        // Get reply counts for all comments
        val replyCounts = commentDao.getReplyCounts(comments.map { it.id }, sqlClient)

        // Get usernames for all comment authors
        val userIds = comments.mapNotNull { it.userId }.distinct()
        // Authors are deduplicated so each one is looked up once. Comments with no userId are left
        // out here and get "-" as their username below.
        val usernames = databaseManager.userDao.getUsernameByListOfId(userIds, sqlClient)

        // Transform comments to include replyCount, username, and userGroup
        val transformedComments = comments.map { comment ->
            val commentJson = JsonObject.mapFrom(comment).map
            // Comments missing from replyCounts are reported as having 0 replies.
            commentJson["replyCount"] = replyCounts[comment.id] ?: 0
            commentJson["username"] = comment.userId?.let { usernames[it] } ?: "-"
            // Add user group
            commentJson["userGroup"] = comment.userId?.let { userId ->
                permissionManager.getPermissionGroup(userId)?.let {
                    // The group stays null when the comment has no userId or no group is found.
                    // Otherwise only name and displayName are returned. This lookup runs once per
                    // comment, not in a batch.
                    mapOf("name" to it.name, "displayName" to it.displayName)
                }
            }
            // Each comment is returned as a map of its own fields plus the three added keys.
            commentJson
        }

        // Get comment settings
        val settings = postCommentSettingsDao.get(postId, sqlClient)

        // If the post has no settings row, commentsEnabled defaults to true.
        return Successful(
            mapOf(
                "comments" to transformedComments,
                "totalPage" to totalPages,
                "totalComments" to totalComments,
                "commentsEnabled" to (settings?.enabled ?: true)
            )
        )
    }
}
