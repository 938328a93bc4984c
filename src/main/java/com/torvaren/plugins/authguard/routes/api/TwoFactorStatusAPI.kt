/*
 * Reports two flags to the logged-in caller: whether 2FA is switched on globally in the plugin
 * config, and whether the caller's own secret is active. It reads the config and the caller's
 * secret row and writes nothing. Dependencies are resolved lazily from the bean contexts.
 */
package com.torvaren.plugins.authguard.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.model.LoggedInApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.db.dao.TwoFactorSecretDao

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class TwoFactorStatusAPI(
    private val plugin: AuthGuardPlugin,
) : LoggedInApi() {
    override val paths = listOf(Path("/api/auth-guard/2fa/status", RouteType.GET))

    private val authProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<AuthGuardConfig>
    }
    private val twoFactorSecretDao by lazy { plugin.pluginBeanContext.getBean(TwoFactorSecretDao::class.java) }

    override suspend fun handle(context: RoutingContext): Result {
        val config = configManager.getConfig()
        val sqlClient = getSqlClient()
        val userId = authProvider.getUserIdFromRoutingContext(context)
        // The row may be null when the user has never begun setup.
        val secret = twoFactorSecretDao.getByUserId(userId, sqlClient)

        return Successful(
            mapOf(
                "twoFactorGlobalEnabled" to config.twoFactorEnabled,
                "twoFactorEnabled" to (secret?.enabled ?: false),
            )
        )
    }

    /**
     * The builder has no body or parameter rules, so any request passes validation.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler =
        ValidationHandlerBuilder.create(schemaRepository).build()
}
