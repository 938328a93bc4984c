/*
 * Sends a PREMIUM status for each player that FastLogin auto-logs in on the BungeeCord proxy.
 * onAutoLogin ignores cancelled events and takes name and UUID from the session first, then from
 * the profile. It then calls PremiumStatusManager.forceUpdateStatus with source FASTLOGIN and logs
 * any failure.
 */
package com.torvaren.plugins.premiumlogin.mc.bungee

import com.github.games647.fastlogin.bungee.event.BungeeFastLoginAutoLoginEvent
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import kotlinx.coroutines.runBlocking
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.event.EventHandler
import java.util.logging.Logger

/**
 * Listens to FastLogin auto-login events on BungeeCord.
 * When FastLogin auto-logs in a premium player,
 * we immediately push their PREMIUM status to Pano.
 */
class AutoLoginListener(
    private val premiumStatusManager: PremiumStatusManager,
    private val logger: Logger
) : Listener {

    @EventHandler
    fun onAutoLogin(event: BungeeFastLoginAutoLoginEvent) {
        if (event.isCancelled) return

        val profile = event.profile
        val session = event.session
        // If neither the session nor the profile has a name, the handler returns and nothing is
        // sent.
        val playerName = session.username ?: profile.name ?: return
        // When no UUID is known, an empty string is sent.
        val playerUuid = session.uuid?.toString() ?: profile.optId?.map { it.toString() }?.orElse("") ?: ""

        logger.info("[PremiumLogin] Auto-login detected: '$playerName' → PREMIUM")

        try {
            // runBlocking holds the event thread until the update finishes or throws.
            runBlocking {
                premiumStatusManager.forceUpdateStatus(
                    playerName = playerName,
                    playerUuid = playerUuid,
                    accountType = "PREMIUM",
                    source = "FASTLOGIN"
                )
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so the login goes on.
            logger.warning("[PremiumLogin] Failed to push auto-login status to Pano for '$playerName': ${e.message}")
        }
    }
}
