/*
 * Starts a Microsoft sign-in on GET. If the config flag allows it, it gets a new state from the
 * OAuth service tagged "login", turns it into an authorization URL and returns that URL. It
 * extends Api rather than LoggedInApi. Apart from that and the tag, it follows the same steps as
 * the link and register starters.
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
import com.torvaren.plugins.premiumlogin.error.MicrosoftLoginNotEnabled
import com.torvaren.plugins.premiumlogin.service.MicrosoftOAuthService

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class MicrosoftLoginInitAPI(private val plugin: PremiumLoginPlugin) : Api() {
    override val paths: List<Path> = listOf(Path("/api/premium-login/microsoft/login", RouteType.GET))

    /**
     * Both beans are fetched lazily from the plugin bean context, the first time handle reaches
     * them.
     */
    private val configManager: PluginConfigManager<PremiumLoginConfig> by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<PremiumLoginConfig>
    }
    private val oauthService: MicrosoftOAuthService by lazy {
        plugin.pluginBeanContext.getBean(MicrosoftOAuthService::class.java)
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        // No validation rules are added, because this GET reads no parameters.
        return ValidationHandlerBuilder.create(schemaRepository).build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // The enabled check comes first, so a request made while the feature is off never reaches
        // the OAuth service.
        if (!configManager.getConfig().microsoftLoginEnabled) throw MicrosoftLoginNotEnabled()

        // The "login" tag is the only value that separates this flow's state from the link and
        // register flows.
        val state = oauthService.newState("login", context)
        val authUrl = oauthService.buildAuthorizationUrl(state)

        // The client receives the URL under the redirectUrl key and has to follow it itself.
        return Successful(mapOf("redirectUrl" to authUrl))
    }
}
