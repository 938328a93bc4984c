/*
 * Changes a user's username through a POST request that carries a set-username token. The
 * validation handler rejects bodies without string fields token and newUsername. handle then
 * checks the token, loads the user whose id is the token's subject, and checks the new name's
 * length, characters and availability. It then writes the name and invalidates the token. The
 * database manager and token provider are looked up from the plugin's application context on first
 * use.
 */
package com.torvaren.plugins.premiumlogin.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.InvalidToken
import com.torvaren.platform.error.RegisterInvalidUsername
import com.torvaren.platform.error.RegisterUsernameNotAvailable
import com.torvaren.platform.error.RegisterUsernameTooLong
import com.torvaren.platform.error.RegisterUsernameTooShort
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.platform.token.SetUsernameTokenType
import com.torvaren.platform.token.TokenProvider
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.RequestPredicate
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.objectSchema
import io.vertx.json.schema.common.dsl.Schemas.stringSchema

@Endpoint
class SetUsernameAPI(
    private val plugin: PremiumLoginPlugin,
) : Api() {

    override val paths: List<Path> = listOf(
        Path(
            "/api/premium-login/set-username",
            RouteType.POST
        )
    )

    /**
     * Looked up on first access, not at construction, so the bean only has to exist by the time
     * the first request is handled.
     */
    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val tokenProvider: TokenProvider by lazy {
        plugin.applicationContext.getBean(TokenProvider::class.java)
    }

    override fun getValidationHandler(
        schemaRepository: SchemaRepository
    ): ValidationHandler =
        ValidationHandlerBuilder
            .create(schemaRepository)
            .body(
                Bodies.json(
                    objectSchema()
                        .requiredProperty("token", stringSchema())
                        .requiredProperty("newUsername", stringSchema())
                )
            )
            .predicate(RequestPredicate.BODY_REQUIRED)
            .build()

    override suspend fun handle(context: RoutingContext): Result {
        val parameters = getParameters(context)

        val data = parameters.body().jsonObject

        val token = data.getString("token")
        val newUsername = data.getString("newUsername")

        val sqlClient = getSqlClient()

        // The token must be valid for the set-username type before it is parsed; otherwise
        // InvalidToken is thrown.
        if (!tokenProvider.isTokenValid(token, SetUsernameTokenType, sqlClient)) throw InvalidToken()

        val jwt = tokenProvider.parseToken(token)

        // The JWT subject holds the user id; a non-numeric subject makes toLong throw
        // NumberFormatException.
        val userId = jwt.subject.toLong()

        val userDao = databaseManager.userDao

        // A token whose user no longer exists is also reported as InvalidToken.
        val user = userDao.getById(userId, sqlClient) ?: throw InvalidToken()

        // Names of 3 to 16 characters pass: "ab" fails here, and a 17-character name fails the
        // next check.
        if (newUsername.isEmpty() || newUsername.length < 3) throw RegisterUsernameTooShort()

        if (newUsername.length > 16) throw RegisterUsernameTooLong()

        // Only ASCII letters, digits and underscore are allowed; "my-name" throws
        // RegisterInvalidUsername.
        if (!newUsername.matches(Regex("^[a-zA-Z0-9_]+$"))) throw RegisterInvalidUsername()

        // Only names that passed every format check reach this database lookup.
        if (userDao.existsByUsername(newUsername, sqlClient)) throw RegisterUsernameNotAvailable()

        userDao.setUsernameById(userId, newUsername, sqlClient)

        // Runs only after the username write, so if the update throws, the token is not
        // invalidated.
        tokenProvider.invalidateToken(token, sqlClient)

        return Successful()
    }
}
