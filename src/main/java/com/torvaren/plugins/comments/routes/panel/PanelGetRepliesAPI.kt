/*
 * Serves a permission-gated panel endpoint that returns one page of replies under a parent
 * comment, with each reply's author username and permission group added. getValidationHandler
 * declares the required id path parameter and the optional lastId and limit query parameters that
 * handle later reads. handle checks ManageCommentsPermission, fetches replies through CommentDao,
 * loads usernames for all authors in one batch, then looks up each author's group.
 * DatabaseManager, AuthProvider and PermissionManager are fetched lazily from the plugin's
 * application context on first use.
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
import com.torvaren.plugins.comments.permission.ManageCommentsPermission

import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class PanelGetRepliesAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao
) : PanelApi() {
    /**
     * The :id segment is the parent comment id read by handle.
     */
    override val paths: List<Path> = listOf(
        Path("/api/panel/comments/:id/replies", RouteType.GET)
    )

    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val permissionManager by lazy {
        plugin.applicationContext.getBean(PermissionManager::class.java)
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(Parameters.param("id", Schemas.numberSchema()))
            .queryParameter(Parameters.optionalParam("lastId", Schemas.numberSchema()))
            .queryParameter(Parameters.optionalParam("limit", Schemas.numberSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // Checked first, before any parameter parsing or database access.
        authProvider.requirePermission(ManageCommentsPermission(), context)

        val parentId = context.pathParam("id").toLong()
        // A missing or non-integer lastId becomes null, and limit falls back to 10 when it is
        // absent or not an int, so limit=abc yields 10.
        val lastId = context.queryParam("lastId").firstOrNull()?.toLongOrNull()
        val limit = context.queryParam("limit").firstOrNull()?.toIntOrNull() ?: 10

        // The same client is passed to both the reply query and the username lookup.
        val sqlClient = databaseManager.getSqlClient()

        val replies = commentDao.getRepliesByParentId(parentId, lastId, limit, sqlClient)

        // Replies with a null userId are skipped, and distinct removes repeats so one batched
        // lookup covers every author.
        val userIds = replies.mapNotNull { it.userId }.distinct()

        val usernameMap = databaseManager.userDao.getUsernameByListOfId(userIds, sqlClient)

        val resultReplies = replies.map { comment ->
            val commentJson = JsonObject.mapFrom(comment).map
            // A reply with no userId, or whose id is missing from the map, gets "-" as its
            // username.
            commentJson["username"] = comment.userId?.let { usernameMap[it] } ?: "-"
            // Groups are looked up once per reply rather than in a batch, and a reply without a
            // userId or group gets a null userGroup.
            val userPermGroup = comment.userId?.let { permissionManager.getPermissionGroup(it) }
            commentJson["userGroup"] = if (userPermGroup == null) {
                null
            } else {
                mapOf(
                    "name" to userPermGroup.name,
                    "displayName" to userPermGroup.displayName
                )
            }
            commentJson
        }

        // Replies keep the order returned by the DAO, as maps under the "replies" key.
        return Successful(mapOf("replies" to resultReplies))
    }
}
