/*
 * Panel GET route that returns the stored countdown config after a permission check. No parameters
 * are declared, and handle only reads the config.
 */
package com.torvaren.plugins.countdowntimer.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.countdowntimer.CountdownTimerPlugin
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import com.torvaren.plugins.countdowntimer.permission.ManageCountdownTimerPermission
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

/**
 * Returns the current countdown timer configuration.
 */
@Endpoint
class PanelGetCountdownTimerConfigAPI(private val plugin: CountdownTimerPlugin) : PanelApi() {

    override val paths = listOf(Path("/api/panel/countdown-timer/config", RouteType.GET))

    /**
     * Taken from the application context, not the plugin bean context that supplies configManager.
     */
    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    /**
     * Cast unchecked to the CountdownTimerConfig manager on first use.
     */
    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CountdownTimerConfig>
    }

    /**
     * The builder declares no parameters, so the route accepts no path or query input.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository).build()
    }

    override suspend fun handle(routingContext: RoutingContext): Result {
        // The permission is checked before the config is read, so the config is read only after
        // this call completes.
        authProvider.requirePermission(
            ManageCountdownTimerPermission(),
            routingContext
        )

        // Unlike the public config route, this returns the config as stored and never disables a
        // finished timer. mapFrom converts it through Jackson, so the keys follow the
        // CountdownTimerConfig properties.
        return Successful(JsonObject.mapFrom(configManager.getConfig()).map)
    }
}
