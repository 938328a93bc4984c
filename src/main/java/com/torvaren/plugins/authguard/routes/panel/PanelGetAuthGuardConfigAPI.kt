/*
 * Handles a GET on the panel's AuthGuard config path. It first checks that the caller holds the
 * settings-management permission, then reads the current AuthGuardConfig and returns its fields as
 * a flat JSON map. The auth provider and config manager are looked up from the plugin's contexts
 * on first use. The captcha secret key and project id are never returned as values; the response
 * only says whether each is set.
 */
package com.torvaren.plugins.authguard.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.permission.ManageAuthGuardSettingsPermission

import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class PanelGetAuthGuardConfigAPI(
    private val plugin: AuthGuardPlugin
) : PanelApi() {

    /**
     * Lazily resolved from the application context on first access, so the lookup happens when a
     * request arrives rather than when the endpoint is constructed.
     */
    private val authProvider: AuthProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    /**
     * The bean is fetched by its raw class and cast unchecked, so this line assumes the plugin's
     * context holds a manager typed for AuthGuardConfig.
     */
    private val configManager: PluginConfigManager<AuthGuardConfig> by lazy { plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<AuthGuardConfig> }

    override val paths =
        listOf(
            Path(
                "/api/panel/auth-guard/config",
                RouteType.GET,
            )
        )

    /**
     * Built with no parameter or body rules, since this route reads nothing from the request.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler =
        ValidationHandlerBuilder.create(schemaRepository).build()

    override suspend fun handle(context: RoutingContext): Result {
        // Called before the config is read, so the permission check comes ahead of any access to
        // the settings.
        authProvider.requirePermission(ManageAuthGuardSettingsPermission(), context)

        val config = configManager.getConfig()

        // The two secrets are reduced to flags through isNotBlank: an empty or whitespace-only
        // secret such as "  " gives false. The provider goes out as its enum name, and the map of
        // the JsonObject is handed to Successful.
        return Successful(
            JsonObject()
                .put("captchaProvider", config.captchaProvider.name)
                .put("captchaSiteKey", config.captchaSiteKey)
                .put("hasSecretKey", config.captchaSecretKey.isNotBlank())
                .put("hasProjectId", config.captchaProjectId.isNotBlank())
                .put("recaptchaLegacy", config.recaptchaLegacy)
                .put("captchaOnLogin", config.captchaOnLogin)
                .put("captchaOnRegister", config.captchaOnRegister)
                .put("captchaOnResetPassword", config.captchaOnResetPassword)
                .put("captchaOnVerifyEmail", config.captchaOnVerifyEmail)
                .put("captchaOnVerifyNewEmail", config.captchaOnVerifyNewEmail)
                .put("captchaOnRenewPassword", config.captchaOnRenewPassword)
                .put("twoFactorEnabled", config.twoFactorEnabled)
                .put("twoFactorIssuer", config.twoFactorIssuer)
                .put("magicLoginEnabled", config.magicLoginEnabled)
                .put("magicLoginLinkExpireMinutes", config.magicLoginLinkExpireMinutes)
                .map
        )
    }
}
