/*
 * Returns the countdown config to public clients and, when a read finds a finished timer, applies
 * its HIDE action. A timer counts as finished when it is enabled, endDate is above 0 and endDate
 * is at or before the current epoch milliseconds; for example, endDate 1000 with a clock reading
 * of 2000 is finished. In that case, if actions contain HIDE, enabled=false is saved and the
 * config is read again for the reply. In every other case the config is returned exactly as read.
 */
package com.torvaren.plugins.countdowntimer.routes

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.countdowntimer.CountdownTimerPlugin
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import com.torvaren.plugins.countdowntimer.config.TimerAction
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

/**
 * Public API endpoint that returns the countdown configuration.
 */
@Endpoint
class GetCountdownTimerConfigAPI(private val plugin: CountdownTimerPlugin) : Api() {

    override val paths = listOf(Path("/api/countdown-timer/config", RouteType.GET))

    /**
     * Fetched lazily from the plugin bean context and cast unchecked to the CountdownTimerConfig
     * manager.
     */
    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CountdownTimerConfig>
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository).build()
    }

    override suspend fun handle(routingContext: RoutingContext): Result? {
        val config = configManager.getConfig()
        
        // endDate is compared with epoch milliseconds. A value of 0 or below is never treated
        // as finished.
        if (config.enabled && config.endDate > 0 && config.endDate <= System.currentTimeMillis()) {
            // Timer finished and set to hide: disable it.
            if (config.actions.contains(TimerAction.HIDE)) {
                 // Only the enabled key is passed to saveConfig.
                 val updateJson = JsonObject().put("enabled", false)
                 configManager.saveConfig(updateJson)
                 // The config is read again after the save, so the reply shows enabled=false
                 // instead of the stale copy held in config.
                 return Successful(JsonObject.mapFrom(configManager.getConfig()).map)
            }
        } 
        
        // Reached when the timer is disabled, not yet finished, or finished without HIDE.
        return Successful(JsonObject.mapFrom(config).map)
    }
}
