/*
 * Detaches a Microsoft account from the logged-in user on POST. It takes the user id from the
 * request and looks up the username. It then resets the stored Minecraft UUID to the offline UUID
 * derived from that name. If a premium-status row exists for the name, the row is rewritten with
 * premiumLinked false and a new timestamp. Every query and write goes through the one SQL client
 * fetched at the start.
 */
package com.torvaren.plugins.premiumlogin.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.LoggedInApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.config.PremiumLoginConfig
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import com.torvaren.plugins.premiumlogin.db.model.PlayerPremiumStatus

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

import java.util.UUID

@Endpoint
class MicrosoftUnlinkAPI(
    private val plugin: PremiumLoginPlugin,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao
) : LoggedInApi() {
    override val paths: List<Path> = listOf(Path("/api/premium-login/microsoft/unlink", RouteType.POST))

    private val configManager: PluginConfigManager<PremiumLoginConfig> by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<PremiumLoginConfig>
    }
    /**
     * These platform services come from the application-wide context, while the config manager
     * comes from the plugin bean context.
     */
    private val databaseManager: DatabaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }
    private val authProvider: AuthProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository).build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // Taken once, so every lookup and write below goes through the same client.
        val sqlClient = getSqlClient()
        val userId = authProvider.getUserIdFromRoutingContext(context)

        // Fetch the user's Minecraft username for PlayerPremiumStatus lookup
        val username = databaseManager.userDao.getUsernameFromUserId(userId, sqlClient)!!

        // Compute offline UUID: UUID.nameUUIDFromBytes("OfflinePlayer:<name>")
        val offlineUuid = UUID.nameUUIDFromBytes("OfflinePlayer:$username".toByteArray()).toString()

        // Set mcUUID back to the offline UUID
        databaseManager.userDao.setMcUuidById(userId, offlineUuid, sqlClient)

        // Mark the stored row with `premiumLinked: false` instead of deleting it
        val existing = playerPremiumStatusDao.getByPlayerName(username, sqlClient)
        // When no row matches the username, the status table is left untouched and the request
        // still succeeds.
        if (existing != null) {
            // The UUID, name, account type and source are copied unchanged, so only the linked
            // flag and lastUpdated (epoch milliseconds) differ.
            playerPremiumStatusDao.upsertByPlayerName(
                PlayerPremiumStatus(
                    playerUuid = existing.playerUuid,
                    playerName = existing.playerName,
                    accountType = existing.accountType,
                    source = existing.source,
                    premiumLinked = false,
                    lastUpdated = System.currentTimeMillis()
                ),
                sqlClient
            )
        }

        // An empty success is returned on both branches, and the new UUID is not sent back.
        return Successful()
    }
}
