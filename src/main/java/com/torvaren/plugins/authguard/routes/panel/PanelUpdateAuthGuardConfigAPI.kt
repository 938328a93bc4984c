/*
 * Handles a PUT on the same path that the GET route reads. It validates the JSON body against a
 * schema whose fields are all optional, checks the caller's permission, and saves the body through
 * the config manager. It then records an activity log entry naming the admin who made the change.
 * The steps run in a fixed order: permission check, save, then log. The log's username lookup and
 * insert share one SQL client.
 */
package com.torvaren.plugins.authguard.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.log.UpdatedAuthGuardSettingsLog
import com.torvaren.plugins.authguard.permission.ManageAuthGuardSettingsPermission

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies.json
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.*

@Endpoint
class PanelUpdateAuthGuardConfigAPI(
    private val plugin: AuthGuardPlugin
) : PanelApi() {

    private val authProvider: AuthProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    // Used only for the activity log, through its user and panel activity log DAOs.
    private val databaseManager: DatabaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }
    private val configManager: PluginConfigManager<AuthGuardConfig> by lazy { plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<AuthGuardConfig> }

    override val paths =
        listOf(
            Path(
                "/api/panel/auth-guard/config",
                RouteType.PUT,
            )
        )

    // Every property is optional, so a body that sets just one field passes validation. The schema
    // checks only the type of each field that is present; for example, magicLoginLinkExpireMinutes
    // must be an integer, so 15 passes and "15" fails.
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler =
        ValidationHandlerBuilder.create(schemaRepository).body(
            json(
                objectSchema()
                    .optionalProperty("captchaProvider", stringSchema())
                    .optionalProperty("captchaSiteKey", stringSchema())
                    .optionalProperty("captchaSecretKey", stringSchema())
                    .optionalProperty("captchaProjectId", stringSchema())
                    .optionalProperty("recaptchaLegacy", booleanSchema())
                    .optionalProperty("captchaOnLogin", booleanSchema())
                    .optionalProperty("captchaOnRegister", booleanSchema())
                    .optionalProperty("captchaOnResetPassword", booleanSchema())
                    .optionalProperty("captchaOnVerifyEmail", booleanSchema())
                    .optionalProperty("captchaOnVerifyNewEmail", booleanSchema())
                    .optionalProperty("captchaOnRenewPassword", booleanSchema())
                    .optionalProperty("twoFactorEnabled", booleanSchema())
                    .optionalProperty("twoFactorIssuer", stringSchema())
                    .optionalProperty("magicLoginEnabled", booleanSchema())
                    .optionalProperty("magicLoginLinkExpireMinutes", intSchema())
            )
        ).build()

    override suspend fun handle(context: RoutingContext): Result {
        // Runs before the body is read, so a caller without the permission never reaches the save.
        authProvider.requirePermission(ManageAuthGuardSettingsPermission(), context)

        // The whole validated body is passed on unchanged; how absent fields relate to stored
        // values is decided inside saveConfig.
        val bodyAsJson = context.body().asJsonObject()

        // The save comes before logging, so if a later step throws, the new config is already
        // stored and no log row exists.
        configManager.saveConfig(bodyAsJson)

        // A single client serves both the username lookup and the log insert below.
        val sqlClient = getSqlClient()

        // ─── Log ─────────────────────────────────────────────────────────────
        authProvider.getUserIdFromRoutingContext(context).let { adminUserId ->
            databaseManager.userDao.getUsernameFromUserId(adminUserId, sqlClient)!!.let { adminUsername ->
                databaseManager.panelActivityLogDao.add(
                    UpdatedAuthGuardSettingsLog(adminUserId, adminUsername, plugin.pluginId),
                    sqlClient
                )
            }
        }

        // Returns success with no payload; the client must call the GET route to see the stored
        // values.
        return Successful()
    }
}
