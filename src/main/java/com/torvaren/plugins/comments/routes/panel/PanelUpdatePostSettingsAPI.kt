/*
 * Handles a panel PUT request that turns comments on or off for one post. The validation handler
 * checks the numeric path id and a JSON body with a required boolean `enabled` before `handle`
 * runs. `handle` checks the comment-management permission, reads both values and stores the flag
 * through the settings DAO on the shared SQL client.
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
import com.torvaren.plugins.comments.db.dao.PostCommentSettingsDao
import com.torvaren.plugins.comments.permission.ManageCommentsPermission
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class PanelUpdatePostSettingsAPI(private val plugin: CommentsPlugin) : PanelApi() {
    override val paths: List<Path> = listOf(
        Path("/api/panel/comment/settings/:postId", RouteType.PUT)
    )

    /**
     * The lazy beans are looked up on first request, not at construction.
     */
    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    /**
     * The DAO comes from the plugin's own bean context, while the other beans come from the
     * application context.
     */
    private val postCommentSettingsDao: PostCommentSettingsDao by lazy {
        plugin.pluginBeanContext.getBean(PostCommentSettingsDao::class.java)
    }

    /**
     * A body such as {"enabled": false} passes; one without `enabled` is rejected here.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(Parameters.param("postId", Schemas.numberSchema()))
            .body(
                Bodies.json(
                    Schemas.objectSchema()
                        .requiredProperty("enabled", Schemas.booleanSchema())
                )
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // The permission check comes first, before any parsing or database write.
        authProvider.requirePermission(ManageCommentsPermission(), context)

        val postId = context.pathParam("postId").toLong()
        val body = context.body().asJsonObject()
        val enabled = body.getBoolean("enabled")

        val sqlClient = databaseManager.getSqlClient()

        // The `!!` relies on the schema above having required `enabled`.
        postCommentSettingsDao.set(postId, enabled!!, sqlClient)

        return Successful()
    }
}
