/*
 * Before a player's mode is settled, asks the backend for that player's stored status through
 * PremiumStatusManager and, when the answer is definitive, overwrites the profile's online-mode
 * preference. When FastLoginIntegration is available, it mirrors the same change there. Backend
 * failures, a null answer or AUTO leave the profile exactly as it arrived.
 */
package com.torvaren.plugins.premiumlogin.mc.spigot

import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginPreLoginEvent
import com.torvaren.plugins.premiumlogin.mc.core.FastLoginIntegration
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import kotlinx.coroutines.runBlocking
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import java.util.logging.Logger

/**
 * FastLogin'in pre-login olayını dinleyen listener.
 *
 * Pano'dan gelen durumu sorgular ve FastLogin profilini
 * (gerekirse FastLogin API'sini de) buna göre günceller.
 */
class PreLoginListener(
    private val premiumStatusManager: PremiumStatusManager,
    private val fastLoginIntegration: FastLoginIntegration,
    private val logger: Logger
) : Listener {

    /**
     * LOWEST runs first among Bukkit priorities, so handlers registered at higher priorities
     * observe the adjusted profile.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onFastLoginPreLogin(event: BukkitFastLoginPreLoginEvent) {
        val username = event.username
        val profile = event.getProfile()

        logger.info("[PremiumLogin] Pre-login check for '$username' (current: ${if (profile.isOnlinemodePreferred) "PREMIUM" else "CRACKED"})")

        try {
            // Pano'dan durumu al
            val panoStatus = runBlocking {
                try {
                    // A failed backend query becomes null here and is treated the same as "no
                    // answer" below, instead of reaching the outer catch.
                    premiumStatusManager.queryPanoStatus(username)
                } catch (e: Exception) {
                    logger.warning("[PremiumLogin] Backend query failed for '$username': ${e.message}")
                    null
                }
            }

            // Any non-null value other than AUTO is definitive. Only PREMIUM maps to true: for
            // example, "CRACKED" or any unexpected string gives shouldBePremium = false.
            if (panoStatus != null && panoStatus != "AUTO") {
                val shouldBePremium = panoStatus == "PREMIUM"

                // Sadece durum değiştiyse güncelle
                if (shouldBePremium != profile.isOnlinemodePreferred) {
                    profile.isOnlinemodePreferred = shouldBePremium
                    logger.info("[PremiumLogin] Pre-login: Updated profile for '$username' → $panoStatus (from Pano backend)")

                    // FastLogin API ile de güncelle
                    if (fastLoginIntegration.isAvailable()) {
                        if (shouldBePremium) {
                            fastLoginIntegration.setPremiumStatus(username)
                        } else {
                            fastLoginIntegration.setCrackedStatus(username)
                        }
                    }
                } else {
                    logger.info("[PremiumLogin] Pre-login: '$username' already correct ($panoStatus)")
                }
            } else {
                logger.info("[PremiumLogin] Pre-login: No definitive status from backend for '$username', using FastLogin default")
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Pre-login check failed for '$username': ${e.message}")
            // Devam et, FastLogin kendi kararını versin
        }
    }
}
