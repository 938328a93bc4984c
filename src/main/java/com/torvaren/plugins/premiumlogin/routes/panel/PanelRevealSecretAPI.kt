/*
 * Returns the plugin's Microsoft client secret to a panel user who holds the premium-login
 * settings permission and re-enters their own password. The validation handler admits only a JSON
 * body with a string password, and handle then checks the permission, finds the caller's username
 * from the user id in the routing context, and verifies the password through the user DAO. Only
 * after that check passes does it read the plugin config and put the secret in the result.
 */
package com.torvaren.plugins.premiumlogin.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.config.PremiumLoginConfig
import com.torvaren.plugins.premiumlogin.error.InvalidPassword
import com.torvaren.plugins.premiumlogin.permission.ManagePremiumLoginSettingsPermission
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class PanelRevealSecretAPI(private val plugin: PremiumLoginPlugin) : PanelApi() {
    override val paths: List<Path> = listOf(
        Path("/api/panel/premium-login/config/reveal-secret", RouteType.POST)
    )

    /**
     * Beans are fetched from the application context on first use rather than when the endpoint is
     * built.
     */
    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val configManager by lazy {
        // The config manager comes from the plugin's own bean context, and the cast to the
        // PremiumLoginConfig type is unchecked.
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<PremiumLoginConfig>
    }

    /**
     * A request without a string password property is rejected here, so handle can read it without
     * its own checks.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .body(
                Bodies.json(
                    Schemas.objectSchema()
                        .requiredProperty("password", Schemas.stringSchema())
                )
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // The permission is checked before the body is read or the database is touched.
        authProvider.requirePermission(ManagePremiumLoginSettingsPermission(), context)

        val body = context.body().asJsonObject()
        val password = body.getString("password")

        val sqlClient = getSqlClient()

        val userId = authProvider.getUserIdFromRoutingContext(context)

        val userDao = databaseManager.getUserDao()

        // The !! makes a user id with no username end the request with a NullPointerException.
        val username = userDao.getUsernameFromUserId(userId, sqlClient)!!

        // The caller must confirm their own password before the secret is shown
        val isPasswordCorrect = userDao.isLoginCorrect(username, password, sqlClient)

        if (!isPasswordCorrect) throw InvalidPassword()

        // The config is read only after the password has been confirmed, so a wrong password never
        // reaches the secret.
        val config = configManager.getConfig()

        return Successful(
            mapOf("microsoftClientSecret" to config.microsoftClientSecret)
        )
    }
}
