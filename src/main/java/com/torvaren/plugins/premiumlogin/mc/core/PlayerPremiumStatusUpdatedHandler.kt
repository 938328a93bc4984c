package com.torvaren.plugins.premiumlogin.mc.core

import com.torvaren.plugins.pano.core.platform.PlatformMessageHandler
import java.util.logging.Logger

/**
 * Handles push notifications from Pano when a player's premium status is changed.
 * Updates both the FastLogin database and the premium status manager.
 */
class PlayerPremiumStatusUpdatedHandler(
    private val fastLoginIntegration: FastLoginIntegration,
    private val premiumStatusManager: PremiumStatusManager,
    private val logger: Logger
) : PlatformMessageHandler<PlayerPremiumStatusUpdatedMessage>() {

    override suspend fun handle(response: PlayerPremiumStatusUpdatedMessage) {
        val playerName = response.playerName
        val accountType = response.accountType

        // A push with a blank name or type would otherwise reach the DB and the status manager.
        // Here it changes nothing.
        if (playerName.isBlank() || accountType.isBlank()) {
            logger.warning("[PremiumLogin] Received invalid status update push: playerName='$playerName', accountType='$accountType'")
            return
        }

        logger.info("[PremiumLogin] Received status update push from Pano: '$playerName' → '$accountType'")

        // Update FastLogin database directly
        if (fastLoginIntegration.isAvailable()) {
            // Matching is exact and case-sensitive, so "premium" falls to the unknown branch.
            val dbUpdated = when (accountType) {
                "PREMIUM" -> fastLoginIntegration.setPremiumStatus(playerName)
                "CRACKED" -> fastLoginIntegration.setCrackedStatus(playerName)
                "AUTO" -> {
                    // AUTO needs no forced DB change
                    logger.info("[PremiumLogin] Player '$playerName' set to AUTO — no FastLogin DB change needed.")
                    // AUTO counts as success so the update line below is still logged.
                    true
                }
                else -> {
                    logger.warning("[PremiumLogin] Unknown account type '$accountType' for '$playerName'")
                    false
                }
            }
            if (dbUpdated) {
                logger.info("[PremiumLogin] FastLogin DB updated for '$playerName' → '$accountType'")
            }
        } else {
            logger.warning("[PremiumLogin] FastLogin not available, cannot update DB for '$playerName'")
        }

        // An unknown type is not recorded, so that a later sync cannot push it back to Pano.
        if (accountType !in setOf("PREMIUM", "CRACKED", "AUTO")) return

        // Record the new type in the status manager, in place of the synced one too
        premiumStatusManager.setDetectedType(playerName, accountType)
        premiumStatusManager.updateSyncedType(playerName, accountType)
    }
}
