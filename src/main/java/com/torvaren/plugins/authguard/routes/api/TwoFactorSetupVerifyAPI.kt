/*
 * Confirms a logged-in user's pending two-factor setup by checking a submitted code against their
 * stored secret. The validation handler ensures a JSON body with a string "code" before handle
 * runs. handle then checks that the feature is switched on in the plugin config and loads the
 * caller's secret row. It verifies the code, and on a match marks the secret enabled and writes an
 * activity-log entry. Dependencies come lazily from the application and plugin bean contexts on
 * first use.
 */
package com.torvaren.plugins.authguard.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.BadRequest
import com.torvaren.platform.model.LoggedInApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.db.dao.TwoFactorSecretDao
import com.torvaren.plugins.authguard.log.TwoFactorStatusChangedLog
import com.torvaren.plugins.authguard.service.TwoFactorService

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.RequestPredicate
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Endpoint
class TwoFactorSetupVerifyAPI(
    private val plugin: AuthGuardPlugin,
) : LoggedInApi() {
    override val paths = listOf(Path("/api/auth-guard/2fa/verify-setup", RouteType.POST))

    private val logger: Logger = LoggerFactory.getLogger(TwoFactorSetupVerifyAPI::class.java)

    /**
     * Beans are looked up on first access, so the contexts need only be populated by the time the
     * first request is handled.
     */
    private val authProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    private val databaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }
    private val configManager by lazy {
        // The generic argument is erased at runtime, so this cast is unchecked and getConfig
        // results are simply treated as AuthGuardConfig.
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<AuthGuardConfig>
    }
    private val twoFactorService by lazy { plugin.pluginBeanContext.getBean(TwoFactorService::class.java) }
    private val twoFactorSecretDao by lazy { plugin.pluginBeanContext.getBean(TwoFactorSecretDao::class.java) }

    /**
     * Requests with no body, or whose body lacks a string "code", are rejected here and never
     * reach handle.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler =
        ValidationHandlerBuilder.create(schemaRepository)
            .body(
                Bodies.json(
                    Schemas.objectSchema()
                        .requiredProperty("code", Schemas.stringSchema())
                )
            )
            .predicate(RequestPredicate.BODY_REQUIRED)
            .build()

    override suspend fun handle(context: RoutingContext): Result {
        val config = configManager.getConfig()
        // With 2FA switched off globally, verification is refused even if the user already has a
        // stored secret.
        if (!config.twoFactorEnabled) throw BadRequest()

        val body = getParameters(context).body().jsonObject
        val code = body.getString("code")

        val sqlClient = getSqlClient()
        val userId = authProvider.getUserIdFromRoutingContext(context)

        // A missing row means setup was never started for this user, so there is nothing to
        // confirm.
        val secret = twoFactorSecretDao.getByUserId(userId, sqlClient) ?: throw BadRequest()

        // An already-active secret short-circuits before verification, so the code is not checked
        // and no second log entry is written.
        if (secret.enabled) return Successful(mapOf("alreadyEnabled" to true))

        if (config.debugLogging) {
            logger.warn(
                "[auth-guard] 2FA verify-setup. userId={}",
                userId
            )
        }

        // A wrong code is a normal response with valid=false, not an error, and leaves the secret
        // disabled so the client can retry.
        if (!twoFactorService.verifyCode(secret.secret, code)) {
            return Successful(mapOf("valid" to false))
        }

        // Activate 2FA
        twoFactorSecretDao.setEnabled(userId, true, sqlClient)

        // The non-null assertion throws if the user id has no username.
        val username = databaseManager.getUserDao().getUsernameFromUserId(userId, sqlClient)!!
        databaseManager.getPanelActivityLogDao().add(
            TwoFactorStatusChangedLog(userId, username, true, plugin.pluginId),
            sqlClient
        )

        return Successful(mapOf("valid" to true))
    }
}
