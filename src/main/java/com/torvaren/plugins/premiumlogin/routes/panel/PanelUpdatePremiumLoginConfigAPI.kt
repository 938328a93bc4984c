/*
 * Serves a panel PUT route that changes the premium-login settings. The schema from
 * getValidationHandler describes the accepted JSON body. handle first checks the caller's
 * permission, then saves the body as the plugin config, and then writes an activity-log entry
 * naming the admin who made the change.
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
import com.torvaren.plugins.premiumlogin.log.UpdatedPremiumLoginSettingsLog
import com.torvaren.plugins.premiumlogin.permission.ManagePremiumLoginSettingsPermission

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class PanelUpdatePremiumLoginConfigAPI(private val plugin: PremiumLoginPlugin) : PanelApi() {
    override val paths = listOf(
        Path(
            "/api/panel/premium-login/config",
            RouteType.PUT
        )
    )

    /**
     * The three beans are looked up lazily, so each is resolved from its context on first use
     * rather than at construction.
     */
    private val authProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    private val databaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }
    private val configManager by lazy {
        // The type argument is erased at runtime, so this cast checks only that the bean is a
        // PluginConfigManager, not that it holds PremiumLoginConfig.
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<PremiumLoginConfig>
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        // Every property is optional, so an empty object such as {} matches this schema, and so
        // does a body carrying only debugLogging.
        return ValidationHandlerBuilder.create(schemaRepository)
            .body(
                Bodies.json(
                    Schemas.objectSchema()
                        .optionalProperty("microsoftLoginEnabled", Schemas.booleanSchema())
                        .optionalProperty("microsoftClientId", Schemas.stringSchema())
                        .optionalProperty("microsoftClientSecret", Schemas.stringSchema())
                        .optionalProperty("microsoftRedirectUri", Schemas.stringSchema())
                        .optionalProperty("debugLogging", Schemas.booleanSchema())
                )
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // The permission check comes before saveConfig, so the check happens ahead of any change
        // to the settings.
        authProvider.requirePermission(ManagePremiumLoginSettingsPermission(), context)

        val body = context.body().asJsonObject()

        configManager.saveConfig(body)

        // One SQL client is shared by the username lookup and the log insert below.
        val sqlClient = getSqlClient()

        val adminUserId = authProvider.getUserIdFromRoutingContext(context)
        // The !! makes a missing username throw a NullPointerException, and by this point the
        // config has already been saved.
        val adminUsername = databaseManager.getUserDao().getUsernameFromUserId(adminUserId, sqlClient)!!

        // The entry records the admin's id, the admin's username and this plugin's id.
        databaseManager.getPanelActivityLogDao().add(
            UpdatedPremiumLoginSettingsLog(adminUserId, adminUsername, plugin.pluginId),
            sqlClient
        )

        return Successful()
    }
}
