/*
 * Completes a Microsoft sign-in. It checks the state sent back by the browser, trades the
 * authorization code for a Minecraft profile and records that player name as premium. It then
 * either links the profile to the logged-in panel user or signs the browser in. Sign-in looks for
 * an account by Minecraft UUID first, then by username ignoring case; with no match it registers a
 * new user, and on a name clash it moves the old account to a temporary name and mails its owner a
 * set-username link. Collaborators are looked up lazily from the plugin's or the application's
 * bean context on first use, and every database step in one request shares one SQL client.
 */
package com.torvaren.plugins.premiumlogin.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.config.ConfigManager
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.User
import com.torvaren.platform.mail.MailManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.platform.server.ServerManager
import com.torvaren.platform.token.SetUsernameTokenType
import com.torvaren.platform.token.TokenProvider
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.config.PremiumLoginConfig
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import com.torvaren.plugins.premiumlogin.db.model.PlayerPremiumStatus
import com.torvaren.plugins.premiumlogin.mail.UsernameChangeMail
import com.torvaren.plugins.premiumlogin.service.MicrosoftOAuthService
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.objectSchema
import io.vertx.json.schema.common.dsl.Schemas.stringSchema
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import java.util.UUID

@Endpoint
class MicrosoftProcessAPI(
    private val plugin: PremiumLoginPlugin,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao,
) : Api() {

    /**
     * The single POST route this endpoint serves; the JSON body is checked by getValidationHandler
     * before handle runs.
     */
    override val paths: List<Path> = listOf(
        Path("/api/premium-login/microsoft/process", RouteType.POST)
    )

    private val configManager: PluginConfigManager<PremiumLoginConfig> by lazy {
        // getBean is given the raw PluginConfigManager class, so the generic config type has to be
        // restored with an unchecked cast.
        @Suppress("UNCHECKED_CAST")
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<PremiumLoginConfig>
    }

    /**
     * Comes from the plugin's own bean context, while the platform services below come from the
     * application context.
     */
    private val oauthService: MicrosoftOAuthService by lazy {
        plugin.pluginBeanContext.getBean(MicrosoftOAuthService::class.java)
    }

    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val tokenProvider: TokenProvider by lazy {
        plugin.applicationContext.getBean(TokenProvider::class.java)
    }

    private val mailManager: MailManager by lazy {
        plugin.applicationContext.getBean(MailManager::class.java)
    }

    private val platformConfigManager: ConfigManager by lazy {
        plugin.applicationContext.getBean(ConfigManager::class.java)
    }

    private val serverManager: ServerManager by lazy {
        plugin.applicationContext.getBean(ServerManager::class.java)
    }

    /**
     * The flag is read from the current config on each call, but callers build their interpolated
     * message before the check runs.
     */
    private fun debugLog(msg: String) {
        if (configManager.config.debugLogging) {
            plugin.logger.info(msg)
        }
    }

    /**
     * Requests missing either string property are rejected here, so handle can read code and state
     * as present strings.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .body(
                Bodies.json(
                    objectSchema()
                        .requiredProperty("code", stringSchema())
                        .requiredProperty("state", stringSchema())
                )
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        val body = context.body().asJsonObject()
        val code = body.getString("code")
        val stateRaw = body.getString("state")
        // The action comes from a state this browser was given by an init route, never from the
        // request alone.
        val action = oauthService.takeStateAction(stateRaw, context)
            ?: return Successful(mapOf("error" to "The sign-in request is invalid or has expired."))

        // Checked after the state, so a bad or expired state reports that error even when the
        // feature is off.
        if (!configManager.config.microsoftLoginEnabled) {
            return Successful(mapOf("error" to "Microsoft login is not enabled."))
        }

        // Exchange code for Minecraft profile
        val mcProfile = try {
            // Any failure in the exchange becomes a Successful result with an "error" key, not a
            // failed HTTP response. This is the same error shape the other branches use.
            oauthService.exchangeCodeForMinecraftProfile(code)
        } catch (e: Exception) {
            plugin.logger.error("Microsoft OAuth failed: ${e.message}", e)
            return Successful(mapOf("error" to (e.message ?: "Microsoft login failed.")))
        }

        // This one client is passed to every DAO and token call below.
        val sqlClient = getSqlClient()

        // Record premium status
        val premiumStatus = PlayerPremiumStatus(
            playerUuid = mcProfile.uuid,
            playerName = mcProfile.username,
            accountType = "PREMIUM",
            source = "MICROSOFT",
            premiumLinked = true,
            lastUpdated = System.currentTimeMillis(),
        )
        // Runs for both link and login before branching, keyed by the Minecraft player name.
        playerPremiumStatusDao.upsertByPlayerName(premiumStatus, sqlClient)
        // Tells connected servers about the new premium status, naming the player and account
        // type.
        serverManager.push("PLAYER_PREMIUM_STATUS_UPDATED", mapOf("playerName" to mcProfile.username, "accountType" to "PREMIUM"))

        // --- Link Account action ---
        if (action == "link") {
            // Linking returns here, so none of the account lookups or registrations below run for
            // it.
            return handleLinkAccount(context, mcProfile, sqlClient)
        }

        // --- Login action ---
        debugLog("MC Login: username=${mcProfile.username}, uuid=${mcProfile.uuid}, email=${mcProfile.email}")

        // Step 1: UUID-based lookup
        val existingByUuid = databaseManager.userDao.getByMcUuid(mcProfile.uuid, sqlClient)
        // A UUID match wins over any name match. This lets a player who renamed in Minecraft still
        // reach the same account; the panel username is used for login, and it may differ from the
        // current Minecraft name.
        if (existingByUuid != null) {
            debugLog("MC Login → SCENARIO C: UUID match found for user '${existingByUuid.username}' (id=${existingByUuid.id})")
            return handleDirectLogin(context, existingByUuid.username, mcProfile.username, sqlClient)
        }

        // Step 2: Username-based lookup (case-insensitive)
        val existingByUsername = findUserByUsernameIgnoreCase(mcProfile.username, sqlClient)
        // Neither lookup matched, so the Minecraft name is free to register.
        if (existingByUsername == null) {
            // SCENARIO A: No existing user → register a new account
            debugLog("MC Login → SCENARIO A: No existing user, creating new account for '${mcProfile.username}'")
            return handleNewUserRegister(context, mcProfile, sqlClient)
        }

        // Username conflict
        debugLog("MC Login → SCENARIO B: Username conflict with '${existingByUsername.username}' (id=${existingByUsername.id}, existingUuid=${existingByUsername.mcUuid})")
        // Reached only when a user holds this name but not this UUID; a user holding both would
        // have been found by the UUID lookup.
        return handleUsernameConflict(context, existingByUsername, mcProfile, sqlClient)
    }

    /**
     * An exact lookup runs first. Only if it misses does a LOWER() comparison run, so "Steve" also
     * finds a stored "steve".
     */
    private suspend fun findUserByUsernameIgnoreCase(username: String, sqlClient: SqlClient): User? {
        val exactMatch = databaseManager.userDao.getByUsername(username, sqlClient)
        if (exactMatch != null) return exactMatch

        // The prefix is placed into the table name, while the username is bound as a parameter.
        val tablePrefix = databaseManager.tablePrefix
        val rows = sqlClient
            .preparedQuery("SELECT * FROM `${tablePrefix}user` WHERE LOWER(`username`) = LOWER(?)")
            .execute(Tuple.of(username))
            .coAwait()
        // With several rows that differ only by case, the first row returned is used; the query
        // has no ORDER BY.
        if (rows.size() == 0) return null
        val row = rows.toList()[0]
        // Columns are mapped by hand. Integer flags become true only when equal to 1, and a null
        // registeredIp becomes an empty string.
        return User(
            id = row.getLong("id"),
            username = row.getString("username"),
            email = row.getString("email"),
            registeredIp = row.getString("registeredIp") ?: "",
            registerDate = row.getLong("registerDate"),
            lastLoginDate = row.getLong("lastLoginDate"),
            emailVerified = row.getInteger("emailVerified") == 1,
            banned = row.getInteger("banned") == 1,
            canCreateTicket = row.getInteger("canCreateTicket") == 1,
            lastActivityTime = row.getLong("lastActivityTime"),
            lastPanelActivityTime = row.getLong("lastPanelActivityTime"),
            localeCode = row.getString("localeCode"),
            mcUuid = row.getString("mcUuid"),
        )
    }

    /**
     * Signs in the panel user by name and sets the auth cookies. The new random CSRF token is also
     * returned in the body so the client can send it back.
     */
    private suspend fun handleDirectLogin(
        context: RoutingContext,
        panoUsername: String,
        mcUsername: String,
        sqlClient: SqlClient,
    ): Result {
        val authToken = authProvider.login(panoUsername, context, sqlClient)
        val csrfToken = UUID.randomUUID().toString()
        authProvider.setCookies(context, authToken, csrfToken)

        return Successful(
            mapOf(
                "action" to "login",
                "csrfToken" to csrfToken,
                "mcUsername" to mcUsername,
            )
        )
    }

    private suspend fun handleUsernameConflict(
        context: RoutingContext,
        existingUser: User,
        mcProfile: MicrosoftOAuthService.MinecraftProfile,
        sqlClient: SqlClient,
    ): Result {
        val originalUsername = existingUser.username

        // Rename existing user to tmp_XXXXXX
        val shortUuid = UUID.randomUUID().toString().replace("-", "").substring(0, 6)
        // Takes six hex characters of a random UUID, for example "tmp_3f9a1c", which gives 16^6
        // (about 16.7 million) possible names.
        val temporaryUsername = "tmp_$shortUuid"
        // The rename has to come before add, because the Minecraft name must be free before the
        // new user can take it.
        databaseManager.userDao.setUsernameById(existingUser.id, temporaryUsername, sqlClient)

        // Register the new MC user
        val remoteIP = authProvider.getRemoteIP(context)
        val newUser = User(
            username = mcProfile.username,
            email = mcProfile.email,
            registeredIp = remoteIP,
            emailVerified = mcProfile.email != null,
            mcUuid = mcProfile.uuid,
        )
        // The new user's email counts as verified whenever Microsoft supplied one.
        databaseManager.userDao.add(newUser, null, sqlClient, false)

        // Send username-change email to the old account
        if (!existingUser.email.isNullOrEmpty()) {
            val locale = existingUser.localeCode ?: platformConfigManager.config.locale
            // Earlier set-username tokens for this user are cleared, so only the link in this mail
            // stays valid.
            tokenProvider.invalidateTokensBySubjectAndType(
                existingUser.id.toString(),
                SetUsernameTokenType,
                sqlClient
            )

            val (token, expireDate) = tokenProvider.generateToken(
                existingUser.id.toString(),
                SetUsernameTokenType
            )
            tokenProvider.saveToken(
                token, existingUser.id.toString(),
                SetUsernameTokenType, expireDate, sqlClient
            )

            // The token rides as a query parameter on the site's set-username page.
            val link = platformConfigManager.config.websiteUrl + "/set-username?token=$token"
            val mail = UsernameChangeMail(originalUsername, mcProfile.username, link)

            // A failed send is only logged. The rename, registration and saved token stay in
            // place, and the login still goes ahead.
            try {
                mailManager.sendMail(sqlClient, existingUser.id, mail)
            } catch (e: Exception) {
                plugin.logger.error("Failed to send username change email to ${existingUser.email}: ${e.message}", e)
            }
        }

        // Log in the new MC user
        return handleDirectLogin(context, mcProfile.username, mcProfile.username, sqlClient)
    }

    /**
     * Same registration as the conflict path but with no rename, and the new user is then signed
     * in right away.
     */
    private suspend fun handleNewUserRegister(
        context: RoutingContext,
        mcProfile: MicrosoftOAuthService.MinecraftProfile,
        sqlClient: SqlClient,
    ): Result {
        val remoteIP = authProvider.getRemoteIP(context)
        val newUser = User(
            username = mcProfile.username,
            email = mcProfile.email,
            registeredIp = remoteIP,
            emailVerified = mcProfile.email != null,
            mcUuid = mcProfile.uuid,
        )
        databaseManager.userDao.add(newUser, null, sqlClient, false)

        return handleDirectLogin(context, mcProfile.username, mcProfile.username, sqlClient)
    }

    /**
     * Link a Microsoft account UUID to an already-logged-in panel user.
     * Returns an error if the user is not logged in.
     */
    private suspend fun handleLinkAccount(
        context: RoutingContext,
        mcProfile: MicrosoftOAuthService.MinecraftProfile,
        sqlClient: SqlClient,
    ): Result {
        if (!authProvider.isLoggedIn(context)) {
            return Successful(mapOf("error" to "You must be logged in to link your account."))
        }

        val currentUserId = authProvider.getUserIdFromRoutingContext(context)
        // The !! assumes the session's user id still maps to a username; if it doesn't, this
        // throws.
        val currentUsername = databaseManager.userDao.getUsernameFromUserId(currentUserId, sqlClient)!!
        debugLog("MC Link: user='$currentUsername' (id=$currentUserId) linking MC uuid=${mcProfile.uuid}, mcUsername=${mcProfile.username}")

        // Check if this UUID is already linked to another panel account
        val existingByUuid = databaseManager.userDao.getByMcUuid(mcProfile.uuid, sqlClient)
        // A UUID already linked to the current user passes, so relinking the same account just
        // rewrites the same value.
        if (existingByUuid != null && existingByUuid.id != currentUserId) {
            plugin.logger.warn("MC Link: UUID ${mcProfile.uuid} already linked to user '${existingByUuid.username}' (id=${existingByUuid.id})")
            return Successful(
                mapOf("error" to "This Minecraft account is already linked to another user.")
            )
        }

        // Link UUID to current user
        databaseManager.userDao.setMcUuidById(currentUserId, mcProfile.uuid, sqlClient)
        // The only write is to the user's mcUuid; the link path sets no new cookies because a
        // session already exists.
        debugLog("MC Link: Successfully linked MC uuid=${mcProfile.uuid} to user '$currentUsername' (id=$currentUserId)")

        // Unlike the login result, no csrfToken is returned, since the client's existing one stays
        // in use.
        return Successful(
            mapOf(
                "action" to "link",
                "mcUsername" to mcProfile.username,
            )
        )
    }
}
