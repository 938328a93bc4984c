/*
 * Turns off two-factor authentication for the logged-in user. The handler reads a code and a
 * password from the JSON body and passes the password to the auth provider before any database
 * work. It then loads the user's stored secret, checks the code against it, deletes the secret and
 * writes an activity log entry. Its dependencies are fetched lazily from the application and
 * plugin bean contexts on first use.
 */
package com.torvaren.plugins.authguard.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.BadRequest
import com.torvaren.platform.model.LoggedInApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.log.TwoFactorStatusChangedLog
import com.torvaren.plugins.authguard.service.TwoFactorService
import com.torvaren.plugins.authguard.db.dao.TwoFactorSecretDao
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.RequestPredicate
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class TwoFactorDisableAPI(
    private val plugin: AuthGuardPlugin
) : LoggedInApi() {
    override val paths = listOf(
        Path("/api/auth-guard/2fa/disable", RouteType.POST)
    )

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val twoFactorService by lazy {
        plugin.pluginBeanContext.getBean(TwoFactorService::class.java)
    }

    private val twoFactorSecretDao by lazy {
        plugin.pluginBeanContext.getBean(TwoFactorSecretDao::class.java)
    }

    /**
     * Both fields are required strings and a body must be present, so handle can read the JSON
     * object directly.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository).body(
            Bodies.json(
                Schemas.objectSchema().requiredProperty("code", Schemas.stringSchema())
                    .requiredProperty("password", Schemas.stringSchema())
            )
        )
            .predicate(RequestPredicate.BODY_REQUIRED)
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        val parameters = getParameters(context)
        val data = parameters.body().jsonObject

        val code = data.getString("code")
        val password = data.getString("password")

        authProvider.requirePassword(password, context)

        val sqlClient = getSqlClient()

        val userId = authProvider.getUserIdFromRoutingContext(context)

        // A user with no stored secret gets BadRequest rather than a success response.
        val secret = twoFactorSecretDao.getByUserId(userId, sqlClient) ?: throw BadRequest()

        // A secret that exists but is not enabled returns success with no "valid" field, and
        // nothing is deleted.
        if (!secret.enabled) {
            return Successful()
        }

        // A wrong code still returns Successful, with "valid" set to false, so clients must check
        // the flag rather than the status.
        if (!twoFactorService.verifyCode(secret.secret, code!!)) {
            return Successful(
                mapOf(
                    "valid" to false
                )
            )
        }

        // The secret row is deleted rather than marked disabled.
        twoFactorSecretDao.deleteByUserId(userId, sqlClient)

        val username = databaseManager.userDao.getUsernameFromUserId(userId, sqlClient)!!

        // The log entry records false as the new two-factor status, tagged with this plugin's id.
        databaseManager.panelActivityLogDao.add(
            TwoFactorStatusChangedLog(userId, username, false, plugin.pluginId),
            sqlClient
        )

        return Successful(
            mapOf(
                "valid" to true
            )
        )
    }
}
