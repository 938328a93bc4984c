package com.torvaren.plugins.premiumlogin.mc.core

import com.github.games647.fastlogin.core.shared.FastLoginCore
import java.util.logging.Logger

/**
 * Updates the FastLogin database directly through the FastLogin API.
 */
class FastLoginIntegration(private val logger: Logger) {

    /**
     * Stays null until init is called, so every public method returns false or null instead of
     * throwing before then.
     */
    private var fastLoginCore: FastLoginCore<*, *, *>? = null

    /**
     * Initializes with a FastLoginCore instance.
     */
    fun init(core: FastLoginCore<*, *, *>) {
        fastLoginCore = core
        logger.info("[PremiumLogin] FastLogin API integration initialized (compile-time API).")
    }

    /**
     * Returns true if FastLogin is available.
     */
    fun isAvailable(): Boolean = fastLoginCore != null

    /**
     * Sets a player's FastLogin DB entry to PREMIUM (onlineModePreferred = true).
     */
    fun setPremiumStatus(playerName: String): Boolean {
        return setOnlineModePreferred(playerName, true)
    }

    /**
     * Sets a player's FastLogin DB entry to CRACKED (onlineModePreferred = false).
     */
    fun setCrackedStatus(playerName: String): Boolean {
        return setOnlineModePreferred(playerName, false)
    }

    /**
     * Returns the current FastLogin DB premium status for a player.
     * Returns null if the player is not in the DB or FastLogin is not available.
     */
    fun isPremium(playerName: String): Boolean? {
        val core = fastLoginCore ?: return null
        val storage = core.storage ?: return null
        return try {
            val profile = storage.loadProfile(playerName)
            // A null result covers three cases: no profile, FastLogin missing, or a storage error.
            profile?.isOnlinemodePreferred
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to query FastLogin profile for '$playerName': ${e.message}")
            null
        }
    }

    /**
     * Internal: Updates the onlineModePreferred field in FastLogin's storage.
     *
     * @param playerName The player name to update
     * @param premium true = premium (onlineModePreferred = true), false = cracked
     */
    private fun setOnlineModePreferred(playerName: String, premium: Boolean): Boolean {
        val core = fastLoginCore
        if (core == null) {
            logger.warning("[PremiumLogin] FastLogin not available, cannot update '$playerName'.")
            return false
        }

        val storage = core.storage
        if (storage == null) {
            logger.warning("[PremiumLogin] FastLogin storage not available, cannot update '$playerName'.")
            return false
        }

        return try {
            // Only existing profiles are changed. An unknown name gets no new row and returns
            // false.
            val profile = storage.loadProfile(playerName)
            if (profile != null) {
                profile.isOnlinemodePreferred = premium
                // The flag is set on the loaded object, so the change reaches storage only through
                // save.
                storage.save(profile)
                val status = if (premium) "PREMIUM" else "CRACKED"
                logger.info("[PremiumLogin] Updated FastLogin DB: '$playerName' → $status")
                true
            } else {
                logger.warning("[PremiumLogin] No FastLogin profile found for '$playerName', cannot update.")
                false
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to update FastLogin profile for '$playerName': ${e.message}")
            false
        }
    }
}
