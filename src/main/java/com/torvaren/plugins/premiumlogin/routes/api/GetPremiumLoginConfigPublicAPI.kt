/*
 * Exposes a public subset of the premium-login configuration as a GET endpoint. It takes no
 * parameters, reads the config from the plugin's PluginConfigManager bean and returns only the
 * microsoftLoginEnabled flag.
 */
package com.torvaren.plugins.premiumlogin.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.config.PremiumLoginConfig
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class GetPremiumLoginConfigPublicAPI(
    private val plugin: PremiumLoginPlugin
) : Api() {
    override val paths = listOf(
        Path("/api/premium-login/config", RouteType.GET)
    )

    /**
     * Looked up on first use rather than at construction, from the plugin's bean context. The cast
     * is unchecked, so the bean's real config type is not verified here.
     */
    private val configManager: PluginConfigManager<PremiumLoginConfig> by lazy {
        @Suppress("UNCHECKED_CAST")
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<PremiumLoginConfig>
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository).build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // Read on every request rather than cached in this class.
        val config = configManager.config
        return Successful(mapOf(
            "microsoftLoginEnabled" to config.microsoftLoginEnabled
        ))
    }
}
