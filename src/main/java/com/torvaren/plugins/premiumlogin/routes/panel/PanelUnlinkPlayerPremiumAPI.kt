/*
 * Unlinks a player's premium account, looked up by the username in the URL path, on behalf of a
 * panel user with the premium-status permission. handle resolves the user id first and answers
 * NotFound for an unknown name, before anything is written. It then resets the stored Minecraft
 * UUID to the offline-mode one and, if a premium-status row exists for that name, rewrites it with
 * premiumLinked cleared. Both writes and the lookups share the single SQL client taken at the
 * start of handle.
 */
package com.torvaren.plugins.premiumlogin.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.NotFound
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import com.torvaren.plugins.premiumlogin.db.model.PlayerPremiumStatus
import com.torvaren.plugins.premiumlogin.permission.ManagePremiumStatusPermission
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import java.util.UUID

@Endpoint
class PanelUnlinkPlayerPremiumAPI(
    private val plugin: PremiumLoginPlugin,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao
) : PanelApi() {

    /**
     * The :username segment is the name that handle reads through getParameters.
     */
    override val paths: List<Path> = listOf(
        Path("/api/panel/premium-login/player/:username/unlink", RouteType.POST)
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

    /**
     * Declares username as a string path parameter, which is what lets handle read it as a
     * validated value.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .pathParameter(Parameters.param("username", Schemas.stringSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        authProvider.requirePermission(ManagePremiumStatusPermission(), context)

        val parameters = getParameters(context)

        val username = parameters.pathParameter("username").string

        val sqlClient = getSqlClient()
        val userDao = databaseManager.getUserDao()

        // An unknown username stops here, so neither the UUID nor the status row is changed.
        val userId = userDao.getUserIdFromUsername(username, sqlClient) ?: throw NotFound()

        // Revert the user to the offline-mode UUID derived from the username
        val offlineUuid = UUID.nameUUIDFromBytes(
            "OfflinePlayer:$username".toByteArray(Charsets.UTF_8)
        ).toString()

        // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same name always
        // gives the same UUID; "Steve" is hashed as "OfflinePlayer:Steve". The UUID is written
        // before the status lookup, so it is reset even when no status row exists.
        userDao.setMcUuidById(userId, offlineUuid, sqlClient)

        // The lookup uses the name exactly as given in the path, and a null result leaves nothing
        // more to update.
        val existingStatus = playerPremiumStatusDao.getByPlayerName(username, sqlClient)

        existingStatus?.let {
            // The row is rewritten by player name with every field copied except premiumLinked,
            // which is cleared, and lastUpdated, which is set to now.
            playerPremiumStatusDao.upsertByPlayerName(
                PlayerPremiumStatus(
                    playerUuid = it.playerUuid,
                    playerName = it.playerName,
                    accountType = it.accountType,
                    source = it.source,
                    premiumLinked = false,
                    lastUpdated = System.currentTimeMillis()
                ),
                sqlClient
            )
        }

        // The response carries no data, whether or not a status row was rewritten.
        return Successful()
    }
}
