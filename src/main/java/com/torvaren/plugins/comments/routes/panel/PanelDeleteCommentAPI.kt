/*
 * Handles a panel request to delete one comment, identified by the numeric id in the path. The
 * request first passes the validator, which declares id as a number. Then handle checks the
 * manage-comments permission, parses the id, gets an SQL client and asks CommentDao to delete that
 * comment. It answers with an empty success result.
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
class PanelDeleteCommentAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao
) : PanelApi() {
    override val paths = listOf(
        Path("/api/panel/comments/:id", RouteType.DELETE)
    )

    /**
     * Resolved from the platform application context on first access rather than when the endpoint
     * is constructed; authProvider below is resolved the same way.
     */
    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(Parameters.param("id", Schemas.numberSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // Runs before the id is parsed or the database is reached, so the delete only follows a
        // permission check.
        authProvider.requirePermission(ManageCommentsPermission(), context)

        val commentId: Long = context.pathParam("id").toLong()

        val client = databaseManager.getSqlClient()

        commentDao.deleteById(commentId, client)

        return Successful()
    }
}
