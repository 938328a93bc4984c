/*
 * Marks a player as PREMIUM with source FASTLOGIN whenever FastLogin's Velocity auto-login event
 * arrives uncancelled, logging the change and waiting on the suspend update through runBlocking.
 */
package com.torvaren.plugins.premiumlogin.mc.velocity

import com.github.games647.fastlogin.velocity.event.VelocityFastLoginAutoLoginEvent
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import com.velocitypowered.api.event.Subscribe
import kotlinx.coroutines.runBlocking
import java.util.logging.Logger

class AutoLoginListener(
    private val premiumStatusManager: PremiumStatusManager,
    private val logger: Logger
) {

    @Subscribe
    fun onAutoLogin(event: VelocityFastLoginAutoLoginEvent) {
        if (event.isCancelled) return

        val profile = event.profile
        val session = event.session

        // Session values take precedence over profile values; with neither name present the event
        // is ignored.
        val playerName = session.username ?: profile.name ?: return
        // Example: a null session UUID and an absent profile id give an empty string.
        val playerUuid = session.uuid?.toString() ?: profile.optId?.map { it.toString() }?.orElse("") ?: ""

        logger.info("[PremiumLogin] Auto-login detected: '$playerName' → PREMIUM")
        try {
            runBlocking {
                premiumStatusManager.forceUpdateStatus(playerName, playerUuid, "PREMIUM", "FASTLOGIN")
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to push auto-login status to Pano for '$playerName': ${e.message}")
        }
    }
}
