/*
 * Answers a panel query for the comment counts of several posts at once. The handler checks the
 * manage-comments permission and reads the postIds query value as one comma-separated string. It
 * turns that string into numeric ids and passes them in a single call to CommentDao, wrapping the
 * returned counts under a "counts" key. Blank or wholly non-numeric input returns an empty map
 * without touching the database.
 */
package com.torvaren.plugins.comments.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.comments.CommentsPlugin
import com.torvaren.plugins.comments.db.dao.CommentDao
import com.torvaren.plugins.comments.permission.ManageCommentsPermission
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class PanelGetPostCommentCountsAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao
) : PanelApi() {
    override val paths = listOf(
        Path("/api/panel/comment/post-counts", RouteType.GET)
    )

    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .queryParameter(Parameters.param("postIds", Schemas.arraySchema().items(Schemas.stringSchema())))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        authProvider.requirePermission(ManageCommentsPermission(), context)

        // Only the first postIds value is read; a missing parameter becomes an empty string and so
        // takes the blank branch below.
        val postIdsStr = context.queryParam("postIds").firstOrNull() ?: ""

        if (postIdsStr.isBlank()) {
            return Successful(mapOf("counts" to emptyMap<Any, Any>()))
        }

        // Comma-separated post ids; entries that are not numbers are skipped
        val postIds = postIdsStr.split(",").mapNotNull { it.trim().toLongOrNull() }

        // Example: "12, abc,7" yields [12, 7], while "abc,x" yields an empty list and returns
        // here, so the DAO is never called with no ids.
        if (postIds.isEmpty()) {
            return Successful(mapOf("counts" to emptyMap<Any, Any>()))
        }

        val sqlClient = databaseManager.getSqlClient()

        val counts = commentDao.getCommentCounts(postIds, sqlClient)

        return Successful(mapOf("counts" to counts))
    }
}
