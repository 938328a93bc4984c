/*
 * Handles PUT requests that update the comments plugin's configuration from a JSON body.
 * getValidationHandler checks the body against an object schema whose seven properties are all
 * optional and typed. handle requires ManageCommentsPermission and then hands the whole body to
 * the plugin's config manager. AuthProvider comes lazily from the application context, while the
 * config manager comes from the plugin's own bean context.
 */
package com.torvaren.plugins.comments.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.comments.CommentsPlugin
import com.torvaren.plugins.comments.config.CommentsConfig
import com.torvaren.plugins.comments.permission.ManageCommentsPermission

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.booleanSchema
import io.vertx.json.schema.common.dsl.Schemas.intSchema
import io.vertx.json.schema.common.dsl.Schemas.objectSchema
import io.vertx.json.schema.common.dsl.Schemas.stringSchema

@Endpoint
class PanelUpdateConfigAPI(
    private val plugin: CommentsPlugin
) : PanelApi() {

    override val paths: List<Path> = listOf(
        Path("/api/panel/comment/config", RouteType.PUT)
    )

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val configManager: PluginConfigManager<CommentsConfig> by lazy {
        // The bean is fetched by its raw class, so the CommentsConfig type argument is an
        // unchecked cast that is not verified at runtime.
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CommentsConfig>
    }

    /**
     * Because every property is optional, a partial object or {} passes validation; types are
     * checked only for fields that are present, so "cooldown": "5" is rejected while a body
     * without cooldown is accepted.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .body(
                Bodies.json(
                    objectSchema()
                        .optionalProperty("repliesEnabled", booleanSchema())
                        .optionalProperty("likesEnabled", booleanSchema())
                        .optionalProperty("paginationType", stringSchema())
                        .optionalProperty("commentPermission", stringSchema())
                        .optionalProperty("replyPermission", stringSchema())
                        .optionalProperty("cooldown", intSchema())
                        .optionalProperty("inputStyle", stringSchema())
                )
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // Runs before the body is read or saved.
        authProvider.requirePermission(ManageCommentsPermission(), context)

        val body = context.body().asJsonObject()
        // The validated JSON object is passed on as received, and the response carries no data
        // beyond success.
        configManager.saveConfig(body)
        return Successful()
    }
}
