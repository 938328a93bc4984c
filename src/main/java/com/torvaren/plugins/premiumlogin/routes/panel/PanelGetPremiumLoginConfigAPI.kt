/*
 * Answers a panel GET request with the premium login settings, only for callers holding the
 * manage-settings permission. The permission check runs before the current config is read from the
 * plugin's config manager. The config is then turned into a flat JSON object and returned as the
 * underlying map inside a Successful result.
 */
package com.torvaren.plugins.premiumlogin.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.config.PremiumLoginConfig
import com.torvaren.plugins.premiumlogin.permission.ManagePremiumLoginSettingsPermission
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class PanelGetPremiumLoginConfigAPI(
    private val plugin: PremiumLoginPlugin,
) : PanelApi() {
    /**
     * Resolved lazily from the application context on first use, not when the endpoint is
     * constructed.
     */
    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    /**
     * Fetched from the plugin's own bean context rather than the application one; the generic type
     * is an unchecked cast.
     */
    private val configManager: PluginConfigManager<PremiumLoginConfig> by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<PremiumLoginConfig>
    }

    override val paths = listOf(
        Path(
            path = "/api/panel/premium-login/config",
            type = RouteType.GET
        )
    )

    /**
     * No parameter or body rules are added, so this route declares no input.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler =
        ValidationHandlerBuilder.create(schemaRepository).build()

    override suspend fun handle(context: RoutingContext): Result {
        // Runs first, so nothing is read for callers without the permission.
        authProvider.requirePermission(ManagePremiumLoginSettingsPermission(), context)

        val config = configManager.config

        // The client secret itself is never returned, only whether one is set
        val data = JsonObject()
            .put("microsoftLoginEnabled", config.microsoftLoginEnabled)
            .put("microsoftClientId", config.microsoftClientId)
            .put("hasSecret", config.microsoftClientSecret.isNotBlank())
            .put("microsoftRedirectUri", config.microsoftRedirectUri)
            .put("debugLogging", config.debugLogging)

        // Returns the JsonObject's backing map rather than the JsonObject itself.
        return Successful(data.map)
    }
}
