/*
 * Completes a magic-login flow. A GET request carrying a token query parameter is checked against
 * the feature flag and the token store. The token's subject is then read as a user id, and that
 * user is logged in with session cookies. Beans are resolved lazily from the application and
 * plugin contexts on the first request. The response carries a newly generated CSRF token for the
 * client.
 */
package com.torvaren.plugins.authguard.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.BadRequest
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.platform.token.TokenProvider
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.error.MagicLoginLinkExpired
import com.torvaren.plugins.authguard.token.MagicLoginTokenType

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.builder.Parameters.param
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.stringSchema

import java.util.UUID

@Endpoint
class MagicLoginVerifyAPI(private val plugin: AuthGuardPlugin) : Api() {
    override val paths = listOf(
        Path("/api/auth-guard/magic-login/verify", RouteType.GET)
    )

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val tokenProvider by lazy {
        plugin.applicationContext.getBean(TokenProvider::class.java)
    }

    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<AuthGuardConfig>
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository) = ValidationHandlerBuilder.create(schemaRepository)
        .queryParameter(param("token", stringSchema()))
        .build()

    override suspend fun handle(context: RoutingContext): Result {
        val config = configManager.config

        // The flag is checked first, so when the feature is disabled every request is rejected
        // before the token is read.
        if (!config.magicLoginEnabled) {
            throw BadRequest()
        }

        val parameters = getParameters(context)
        val token = parameters.queryParameter("token").string

        val sqlClient = getSqlClient()

        // Validity is checked against MagicLoginTokenType before parsing, so a token of another
        // type is refused as an expired link.
        if (!tokenProvider.isTokenValid(token, MagicLoginTokenType, sqlClient)) {
            throw MagicLoginLinkExpired()
        }

        val jwt = tokenProvider.parseToken(token)
        // The JWT subject must hold the numeric user id, because toLong throws on any other text.
        val userId = jwt.subject.toLong()

        // Invalidation runs before the user lookup, so the token is spent even when the request
        // then fails because the user is gone.
        tokenProvider.invalidateToken(token, sqlClient)

        val userDao = databaseManager.userDao

        // The link is treated as expired if the user no longer exists.
        userDao.getById(userId, sqlClient) ?: throw MagicLoginLinkExpired()

        // The non-null assertion relies on the user having just been found by the same id.
        val username = userDao.getUsernameFromUserId(userId, sqlClient)!!
        val authToken = authProvider.login(username, context, sqlClient)

        userDao.updateLastLoginDate(userId, sqlClient)

        // A new random UUID is made for each login, passed to setCookies and also returned in the
        // response body.
        val csrfToken = UUID.randomUUID().toString()

        authProvider.setCookies(context, authToken, csrfToken)

        return Successful(mapOf("csrfToken" to csrfToken))
    }
}
