/*
 * Returns the comments plugin's current configuration to panel users who hold the manage-comments
 * permission. The handler checks that permission and reads the config through the plugin's own
 * config manager. It then converts the config into a plain map for the success result.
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
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class PanelGetConfigAPI(
    private val plugin: CommentsPlugin
) : PanelApi() {
    override val paths = listOf(
        Path("/api/panel/comment/config", RouteType.GET)
    )

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    /**
     * Fetched from the plugin's bean context, not the application context. The unchecked cast only
     * tells the compiler the manager holds CommentsConfig; because of type erasure nothing is
     * verified at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CommentsConfig>
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        // The route reads no input, so the validator declares no parameters.
        return ValidationHandlerBuilder.create(schemaRepository).build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        authProvider.requirePermission(ManageCommentsPermission(), context)

        // JsonObject.mapFrom turns the config object into JSON fields, and .map hands back the
        // underlying map as the response payload.
        return Successful(JsonObject.mapFrom(configManager.getConfig()).map)
    }
}
