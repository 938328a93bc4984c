/*
 * Accepts a PUT to the panel countdown-timer config path, checks the JSON body against a schema
 * whose properties are all optional, and stores the body as the plugin's configuration. A request
 * goes through a fixed order: license check, permission check, config save, then an activity-log
 * entry naming the user who made the change. Platform beans are fetched lazily from the plugin's
 * contexts on first use, so construction needs only the plugin instance.
 */
package com.torvaren.plugins.countdowntimer.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.countdowntimer.CountdownTimerPlugin
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import com.torvaren.plugins.countdowntimer.log.UpdatedCountdownTimerConfigLog
import com.torvaren.plugins.countdowntimer.permission.ManageCountdownTimerPermission
import com.torvaren.plugins.license.LicenseGuard
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.arraySchema
import io.vertx.json.schema.common.dsl.Schemas.booleanSchema
import io.vertx.json.schema.common.dsl.Schemas.numberSchema
import io.vertx.json.schema.common.dsl.Schemas.objectSchema
import io.vertx.json.schema.common.dsl.Schemas.stringSchema

@Endpoint
class PanelUpdateCountdownTimerConfigAPI(
    private val plugin: CountdownTimerPlugin
) : PanelApi() {

    override val paths = listOf(
        Path("/api/panel/countdown-timer/config", RouteType.PUT)
    )

    /**
     * Resolved on first access rather than in the constructor, so AuthProvider only has to be in
     * the application context by the time a request is handled; the lazy delegate then keeps the
     * same instance for later calls.
     */
    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    // Resolve PluginConfigManager via pluginBeanContext
    private val pluginConfigManager: PluginConfigManager<CountdownTimerConfig> by lazy {
        // Generic types are erased, so this cast checks only PluginConfigManager; the
        // CountdownTimerConfig argument is unchecked.
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java)
            as PluginConfigManager<CountdownTimerConfig>
    }

    /**
     * Every property is optional, so a body with only a few fields, such as just enabled and
     * endDate, passes; each present field must match its type, actions only has to be an array
     * with no item schema, and endDate may be any number, whole or fractional.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .body(
                Bodies.json(
                    objectSchema()
                        .optionalProperty("enabled", booleanSchema())
                        .optionalProperty("endDate", numberSchema())
                        .optionalProperty("title", stringSchema())
                        .optionalProperty("message", stringSchema())
                        .optionalProperty("displayMode", stringSchema())
                        .optionalProperty("theme", stringSchema())
                        .optionalProperty("backgroundColor", stringSchema())
                        .optionalProperty("textColor", stringSchema())
                        .optionalProperty("gradientStart", stringSchema())
                        .optionalProperty("gradientEnd", stringSchema())
                        .optionalProperty("backgroundImage", stringSchema())
                        .optionalProperty("showLogo", booleanSchema())
                        .optionalProperty("logoSize", stringSchema())
                        .optionalProperty("showServerIp", booleanSchema())
                        .optionalProperty("countdownStyle", stringSchema())
                        .optionalProperty("actions", arraySchema())
                        .optionalProperty("openingEffect", stringSchema())
                        .optionalProperty("pagePath", stringSchema())
                        .optionalProperty("showInNav", booleanSchema())
                        .optionalProperty("navLinkText", stringSchema())
                        .optionalProperty("showAdminLogin", booleanSchema())
                        .optionalProperty("coverDismissable", booleanSchema())
                        .optionalProperty("coverScope", stringSchema())
                )
            )
            .build()
    }

    override suspend fun handle(routingContext: RoutingContext): Result {
        // Both checks run before the body is read or saved.
        LicenseGuard.assert(plugin)
        authProvider.requirePermission(ManageCountdownTimerPermission(), routingContext)

        // Read the raw JSON body directly
        val bodyJson = routingContext.body().asJsonObject()

        // The whole body object is passed to saveConfig as received; if asJsonObject returns null,
        // the !! throws a NullPointerException, so nothing is saved or logged.
        pluginConfigManager.saveConfig(bodyJson!!)

        val userId = authProvider.getUserIdFromRoutingContext(routingContext)
        val sqlClient = databaseManager.getSqlClient()
        // When no username is found for the id, the literal "Unknown" is used so that the log
        // entry can still be written.
        val username = databaseManager.getUserDao().getUsernameFromUserId(userId, sqlClient) ?: "Unknown"

        // The sqlClient from the username lookup is reused for this insert; the entry is added
        // only after saveConfig has returned, so an exception during the save means no log entry.
        databaseManager.getPanelActivityLogDao()
            .add(
                UpdatedCountdownTimerConfigLog(
                    userId = userId,
                    username = username,
                    pluginId = plugin.pluginId
                ),
                sqlClient = sqlClient
            )

        // Reached only after both the config save and the log insert have completed.
        return Successful()
    }
}
