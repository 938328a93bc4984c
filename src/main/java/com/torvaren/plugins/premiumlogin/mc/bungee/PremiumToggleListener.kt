package com.torvaren.plugins.premiumlogin.mc.bungee

import com.github.games647.fastlogin.bungee.event.BungeeFastLoginPremiumToggleEvent
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import kotlinx.coroutines.runBlocking
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.event.EventHandler
import java.util.logging.Logger

/**
 * Listens to FastLogin premium toggle events on BungeeCord.
 * This event fires when FastLogin detects a player's premium status change.
 * We push the new status to Pano.
 */
class PremiumToggleListener(
    private val premiumStatusManager: PremiumStatusManager,
    private val logger: Logger
) : Listener {

    /**
     * Unlike the auto-login listener, this handler does not check for cancellation.
     */
    @EventHandler
    fun onPremiumToggle(event: BungeeFastLoginPremiumToggleEvent) {
        val profile = event.profile
        // A profile without a name is ignored.
        val playerName = profile.name ?: return
        // The UUID is an empty string when the profile has none.
        val playerUuid = profile.optId?.map { it.toString() }?.orElse("") ?: ""

        // BungeeFastLoginPremiumToggleEvent has a reason (why the status changed)
        val isPremium = profile.isOnlinemodePreferred
        // Preferring online mode maps to PREMIUM; anything else maps to CRACKED.
        val accountType = if (isPremium) "PREMIUM" else "CRACKED"

        logger.info("[PremiumLogin] Premium toggle detected: '$playerName' → $accountType (reason: ${event.reason})")

        try {
            // Blocks the event thread until the push completes.
            runBlocking {
                premiumStatusManager.forceUpdateStatus(
                    playerName = playerName,
                    playerUuid = playerUuid,
                    accountType = accountType,
                    source = "FASTLOGIN"
                )
            }
        } catch (e: Exception) {
            // A failed push is only logged and nothing is retried here.
            logger.warning("[PremiumLogin] Failed to push premium toggle to Pano for '$playerName': ${e.message}")
        }
    }
}
