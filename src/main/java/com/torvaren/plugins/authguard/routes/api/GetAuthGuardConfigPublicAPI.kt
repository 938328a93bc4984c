/*
 * Serves a GET route that returns a fixed subset of the plugin configuration as a map: the captcha
 * provider, the site key and the per-form captcha switches, plus the two-factor and magic-login
 * flags. The config manager is looked up from the plugin's bean context on first use. The config
 * itself is read again on every request, so changes show on the next call.
 */
package com.torvaren.plugins.authguard.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.config.AuthGuardConfig

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class GetAuthGuardConfigPublicAPI(private val plugin: AuthGuardPlugin) : Api() {
    override val paths = listOf(
        Path("/api/auth-guard/config", RouteType.GET)
    )

    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<AuthGuardConfig>
    }

    /**
     * No query, path or body parameters are declared, so the builder adds no checks of its own.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository) = ValidationHandlerBuilder.create(schemaRepository).build()

    override suspend fun handle(context: RoutingContext): Result {
        val config = configManager.config
        // Config fields not listed here are not sent to the client, and the provider is sent as
        // its name string rather than as the object.
        return Successful(
            mapOf(
                "captchaProvider" to config.captchaProvider.name,
                "captchaSiteKey" to config.captchaSiteKey,
                "recaptchaLegacy" to config.recaptchaLegacy,
                "captchaOnLogin" to config.captchaOnLogin,
                "captchaOnRegister" to config.captchaOnRegister,
                "captchaOnResetPassword" to config.captchaOnResetPassword,
                "captchaOnVerifyEmail" to config.captchaOnVerifyEmail,
                "captchaOnVerifyNewEmail" to config.captchaOnVerifyNewEmail,
                "captchaOnRenewPassword" to config.captchaOnRenewPassword,
                "twoFactorEnabled" to config.twoFactorEnabled,
                "magicLoginEnabled" to config.magicLoginEnabled
            )
        )
    }
}
