package com.torvaren.plugins.premiumlogin.mc.core

import com.torvaren.plugins.pano.core.platform.PlatformManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * Premium Status Manager
 *
 * Handles sync logic between the platform API and local player cache.
 */
class PremiumStatusManager(
    private val platformManager: PlatformManager,
    private val logger: Logger,
    private val fastLoginIntegration: FastLoginIntegration? = null
) {
    /**
     * Both maps are keyed by the lowercased player name, so differently cased names share one
     * entry. playerTypes holds the last synced type, and detectedTypes holds locally detected
     * types awaiting a push.
     */
    private val playerTypes = ConcurrentHashMap<String, String>()
    private val detectedTypes = ConcurrentHashMap<String, String>()

    /**
     * Sync player status from platform API.
     * Returns the player's account type.
     *
     * Logic:
     * - Query Pano backend for player state
     * - If AUTO and we detected a type: push detected to DB
     * - If AUTO and no detected type: cache AUTO in memory only (do NOT write to DB)
     * - If has explicit status (PREMIUM/CRACKED): cache it and sync to FastLogin DB
     */
    suspend fun syncPlayerStatus(playerName: String, playerUuid: String): String? {
        // The cache is left unchanged when there is no connection.
        if (platformManager.webSocket == null) {
            logger.warning("[PremiumLogin] No platform connection, cannot sync '$playerName'.")
            return null
        }

        try {
            val response = platformManager.sendMessageAwaitResponse(
                GetPlayerPremiumStatusRequest(playerName),
                GetPlayerPremiumStatusMessage::class.java
            )

            var accountType = response.accountType
            val detected = detectedTypes[playerName.lowercase()]

            // Push the detected account type to Pano when Pano still reports AUTO.
            if (accountType == "AUTO" && detected != null && detected != "AUTO") {
                logger.info("[PremiumLogin] Pushing detected type '$detected' for '$playerName' to Pano.")

                val pushResponse = platformManager.sendMessageAwaitResponse(
                    UpdatePlayerPremiumStatusRequest(playerName, playerUuid, detected, "SERVER"),
                    UpdatePlayerPremiumStatusMessage::class.java
                )

                if (pushResponse.success) {
                    accountType = detected
                    playerTypes[playerName.lowercase()] = accountType
                    updateFastLoginDb(playerName, accountType)
                    logger.info("[PremiumLogin] Updated '$playerName' to '$accountType' on Pano.")
                    // Returns early so the fall-through below does not overwrite the cache with
                    // the AUTO from the first response.
                    return accountType
                } else {
                    // On a failed push, execution falls through, and the AUTO that Pano reported
                    // is cached instead of the detected type.
                    logger.warning("[PremiumLogin] Failed to update '$playerName': ${pushResponse.error}")
                }
            }

            // AUTO is cached here too, so getAccountType returns "AUTO" rather than null once a
            // sync has succeeded.
            playerTypes[playerName.lowercase()] = accountType

            if (accountType != "AUTO") {
                updateFastLoginDb(playerName, accountType)
            }

            logger.info("[PremiumLogin] '$playerName' account type is '$accountType' (source: ${response.source}).")
            return accountType
        } catch (e: Exception) {
            // Any failure, including one from the request, returns null rather than a type.
            // Callers must treat null as unknown.
            logger.warning("[PremiumLogin] Failed to sync '$playerName': ${e.message}")
            return null
        }
    }

    /**
     * Force update player status on the backend.
     */
    suspend fun forceUpdateStatus(playerName: String, playerUuid: String, accountType: String, source: String = "FASTLOGIN"): Boolean {
        if (platformManager.webSocket == null) {
            logger.warning("[PremiumLogin] No platform connection, cannot update '$playerName'.")
            return false
        }

        try {
            // Recorded before the request so that, if the push fails, a later sync still finds
            // this type and pushes it again while Pano reports AUTO.
            detectedTypes[playerName.lowercase()] = accountType

            val response = platformManager.sendMessageAwaitResponse(
                UpdatePlayerPremiumStatusRequest(playerName, playerUuid, accountType, source),
                UpdatePlayerPremiumStatusMessage::class.java
            )

            if (response.success) {
                playerTypes[playerName.lowercase()] = accountType
                updateFastLoginDb(playerName, accountType)
                logger.info("[PremiumLogin] Force-updated '$playerName' to '$accountType' (source: $source).")
                return true
            } else {
                logger.warning("[PremiumLogin] Failed to force-update '$playerName': ${response.error}")
                return false
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Error force-updating '$playerName': ${e.message}")
            return false
        }
    }

    /**
     * Store detected account type for a later push to Pano.
     */
    fun setDetectedType(playerName: String, accountType: String) {
        detectedTypes[playerName.lowercase()] = accountType
    }

    /**
     * Replace the synced type of a player already synced, with the type Pano pushed.
     */
    fun updateSyncedType(playerName: String, accountType: String) {
        playerTypes.computeIfPresent(playerName.lowercase()) { _, _ -> accountType }
    }

    /**
     * Detect account type from UUID version.
     * v4 (random) = PREMIUM, v3 (name-based) = CRACKED.
     */
    fun detectTypeFromUuid(playerUuid: String): String? {
        return try {
            // Version 4 is a random UUID and version 3 is name-based. Other versions give null,
            // and an unparsable string throws IllegalArgumentException, which is caught as null.
            when (UUID.fromString(playerUuid).version()) {
                4 -> "PREMIUM"
                3 -> "CRACKED"
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Get cached account type for a player.
     * Returns null if the player has not been synced yet.
     */
    fun getAccountType(playerName: String): String? {
        return playerTypes[playerName.lowercase()]
    }

    /**
     * Check if player is premium based on cached data.
     * Returns null if the player has not been synced yet.
     */
    fun isPremium(playerName: String): Boolean? {
        // Null means the player has not been synced, while AUTO, like CRACKED, gives false.
        return getAccountType(playerName)?.let { it == "PREMIUM" }
    }

    /**
     * Remove a player from the cache on disconnect.
     */
    fun onPlayerDisconnect(playerName: String) {
        // A detected type that has not yet been pushed is dropped with the player.
        playerTypes.remove(playerName.lowercase())
        detectedTypes.remove(playerName.lowercase())
    }

    /**
     * Clear all cached player types.
     */
    fun clear() {
        playerTypes.clear()
        detectedTypes.clear()
    }

    /**
     * Check if the platform is configured and has a WebSocket.
     */
    fun isPlatformConnected(): Boolean {
        // This also requires configuration, whereas the sync, update and query calls check only
        // the WebSocket.
        return platformManager.isPlatformConfigured() && platformManager.webSocket != null
    }

    /**
     * Update the FastLogin database with the given account type.
     */
    private fun updateFastLoginDb(playerName: String, accountType: String) {
        val integration = fastLoginIntegration
        // FastLogin is optional. Without it, only Pano and the local cache are updated, and values
        // other than PREMIUM or CRACKED are ignored.
        if (integration == null || !integration.isAvailable()) return
        when (accountType) {
            "PREMIUM" -> integration.setPremiumStatus(playerName)
            "CRACKED" -> integration.setCrackedStatus(playerName)
        }
    }

    /**
     * Query the Pano backend for a player's account type.
     * Does NOT modify local cache or FastLogin DB.
     */
    suspend fun queryPanoStatus(playerName: String): String? {
        if (platformManager.webSocket == null) {
            logger.warning("[PremiumLogin] No platform connection, cannot query '$playerName'.")
            return null
        }

        try {
            val response = platformManager.sendMessageAwaitResponse(
                GetPlayerPremiumStatusRequest(playerName),
                GetPlayerPremiumStatusMessage::class.java
            )
            logger.info("[PremiumLogin] Backend query for '$playerName': accountType=${response.accountType}, source=${response.source}")
            return response.accountType
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to query backend for '$playerName': ${e.message}")
            return null
        }
    }
}
