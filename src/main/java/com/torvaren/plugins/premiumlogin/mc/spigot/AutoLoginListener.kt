/*
 * Reacts to FastLogin's automatic-login event by pushing a forced PREMIUM status, with source
 * FASTLOGIN, for that player through PremiumStatusManager. The event thread waits until that push
 * finishes.
 */
package com.torvaren.plugins.premiumlogin.mc.spigot

import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginAutoLoginEvent
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import kotlinx.coroutines.runBlocking
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import java.util.logging.Logger

/**
 * FastLogin'in otomatik giriş olayını dinleyen listener.
 *
 * Otomatik giriş olduğunda oyuncunun durumu Pano'ya
 * PREMIUM (kaynak: FASTLOGIN) olarak zorla kaydedilir.
 */
class AutoLoginListener(
    private val premiumStatusManager: PremiumStatusManager,
    private val logger: Logger
) : Listener {

    /**
     * MONITOR runs after all other priorities, so the cancelled check below sees the final outcome
     * of every other handler.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onAutoLogin(event: BukkitFastLoginAutoLoginEvent) {
        if (event.isCancelled) return

        val profile = event.profile
        val session = event.session

        // The session name wins over the profile name. If both are null, nothing is logged or
        // sent.
        val playerName = session.username ?: profile.name ?: return
        // The UUID falls back from the session, to the profile's optional id, to an empty string.
        // The name is still pushed when neither side has an id.
        val playerUuid = session.uuid?.toString() ?: profile.optId?.map { it.toString() }?.orElse("") ?: ""

        logger.info("[PremiumLogin] Auto-login detected: '$playerName' → PREMIUM")

        try {
            // runBlocking holds the event thread until forceUpdateStatus returns. Any exception is
            // only logged, so the handler always returns normally.
            runBlocking {
                premiumStatusManager.forceUpdateStatus(playerName, playerUuid, "PREMIUM", "FASTLOGIN")
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to push auto-login status to Pano for '$playerName': ${e.message}")
        }
    }
}
