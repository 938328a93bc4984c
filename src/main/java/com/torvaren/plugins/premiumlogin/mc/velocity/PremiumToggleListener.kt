/*
 * Listens for FastLogin premium-toggle events on the Velocity proxy and forwards the profile's new
 * account type to PremiumStatusManager, tagged with the source FASTLOGIN. The handler blocks until
 * the update completes, and any exception from the update is logged as a warning instead of being
 * thrown.
 */
package com.torvaren.plugins.premiumlogin.mc.velocity

import com.github.games647.fastlogin.velocity.event.VelocityFastLoginPremiumToggleEvent
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import com.velocitypowered.api.event.Subscribe
import kotlinx.coroutines.runBlocking
import java.util.logging.Logger

class PremiumToggleListener(
    private val premiumStatusManager: PremiumStatusManager,
    private val logger: Logger
) {
    @Subscribe
    fun onPremiumToggle(event: VelocityFastLoginPremiumToggleEvent) {
        val profile = event.profile
        // Profiles without a name are skipped entirely, so no status update is sent for them.
        val playerName = profile.name ?: return
        // A missing id gives an empty UUID string instead of null.
        val playerUuid = profile.optId?.map { it.toString() }?.orElse("") ?: ""
        val accountType = if (profile.isOnlinemodePreferred) "PREMIUM" else "CRACKED"

        logger.info("[PremiumLogin] Premium toggle detected: '$playerName' → $accountType (reason: ${event.reason})")

        try {
            // The event handler is synchronous, so wait for the update to finish
            runBlocking {
                premiumStatusManager.forceUpdateStatus(
                    playerName,
                    playerUuid,
                    accountType,
                    "FASTLOGIN"
                )
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to push premium toggle to Pano for '$playerName': ${e.message}")
        }
    }
}
