/*
 * Observes FastLogin premium toggles on Spigot and forwards each named player's new account type
 * to the PremiumStatusManager with source FASTLOGIN. The profile's online-mode preference maps to
 * PREMIUM or CRACKED. The change is logged, and the suspend update runs under runBlocking so the
 * handler waits for it.
 */
package com.torvaren.plugins.premiumlogin.mc.spigot

import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginPremiumToggleEvent
import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent.PremiumToggleReason
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import kotlinx.coroutines.runBlocking
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import java.util.logging.Logger

class PremiumToggleListener(
    private val premiumStatusManager: PremiumStatusManager,
    private val logger: Logger
) : Listener {

    /**
     * MONITOR runs after all lower priorities, so the profile is read as earlier handlers left it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onPremiumToggle(event: BukkitFastLoginPremiumToggleEvent) {
        val profile = event.profile
        val playerName = profile.name ?: return
        // An absent id is sent as an empty string, never null.
        val playerUuid = profile.optId?.map { it.toString() }?.orElse("") ?: ""
        val isPremium = profile.isOnlinemodePreferred
        val accountType = if (isPremium) "PREMIUM" else "CRACKED"
        val reasonStr = when (event.reason) {
            PremiumToggleReason.COMMAND_SELF -> "COMMAND_SELF"
            PremiumToggleReason.COMMAND_OTHER -> "COMMAND_OTHER"
        }
        logger.info("[PremiumLogin] Premium toggle detected: '$playerName' → $accountType (reason: $reasonStr)")
        try {
            // Blocks the event thread until the update finishes; failures are only logged and do
            // not reach the event caller.
            runBlocking {
                premiumStatusManager.forceUpdateStatus(playerName, playerUuid, accountType, "FASTLOGIN")
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to push premium toggle to Pano for '$playerName': ${e.message}")
        }
    }
}
