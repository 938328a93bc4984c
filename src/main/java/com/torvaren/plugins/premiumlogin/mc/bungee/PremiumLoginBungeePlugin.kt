/*
 * Sets up premium-status tracking on a BungeeCord proxy on top of the Pano plugin. onEnable finds
 * Pano and tries to hook FastLogin. It then builds one PremiumStatusManager, which the Pano
 * message handler, this class's disconnect handler and both FastLogin listeners share. If Pano is
 * missing, the manager stays null and no handlers or listeners are registered. onDisable clears
 * the manager if it exists.
 */
package com.torvaren.plugins.premiumlogin.mc.bungee

import com.github.games647.fastlogin.bungee.FastLoginBungee
import com.torvaren.plugins.pano.core.helper.PanoPluginMain
import com.torvaren.plugins.premiumlogin.mc.core.FastLoginIntegration
import com.torvaren.plugins.premiumlogin.mc.core.PlayerPremiumStatusUpdatedHandler
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.event.EventHandler

class PremiumLoginBungeePlugin : Plugin(), Listener {

    /**
     * Set only in onEnable once Pano is found, and null until then.
     */
    private var premiumStatusManager: PremiumStatusManager? = null
    /**
     * Built with the plugin instance; it is handed to the manager and handler whether or not
     * FastLogin is present.
     */
    private val fastLoginIntegration = FastLoginIntegration(logger)

    override fun onEnable() {
        val panoPlugin = proxy.pluginManager.getPlugin("Pano")
        if (panoPlugin == null) {
            logger.severe("[PremiumLogin] Pano MC plugin not found! Disabling...")
            return
        }

        val platformManager = (panoPlugin as PanoPluginMain).pano.platformManager

        // Try to detect and integrate with FastLogin if present
        initFastLogin()

        // Initialize premium status manager
        premiumStatusManager = PremiumStatusManager(platformManager, logger, fastLoginIntegration)
        // initFastLogin has already run at this point, so fastLoginIntegration is initialised
        // (when FastLogin loaded) before the manager and handler get it.
        platformManager.registerMessageHandler(PlayerPremiumStatusUpdatedHandler(fastLoginIntegration, premiumStatusManager!!, logger))

        // Register main event listeners
        proxy.pluginManager.registerListener(this, this)

        // Register FastLogin event listeners
        proxy.pluginManager.registerListener(this, PremiumToggleListener(premiumStatusManager!!, logger))
        proxy.pluginManager.registerListener(this, AutoLoginListener(premiumStatusManager!!, logger))

        logger.info("[PremiumLogin] BungeeCord plugin enabled!")
    }

    override fun onDisable() {
        premiumStatusManager?.clear()
        logger.info("[PremiumLogin] BungeeCord plugin disabled.")
    }

    private fun initFastLogin() {
        try {
            val fastLogin = proxy.pluginManager.getPlugin("FastLogin")
            if (fastLogin != null) {
                val core = (fastLogin as FastLoginBungee).core
                // If core is null, !! throws; the catch below logs it and the plugin runs without
                // the integration.
                fastLoginIntegration.init(core!!)
                logger.info("[PremiumLogin] FastLogin detected and API integration initialized!")
            } else {
                logger.info("[PremiumLogin] FastLogin not found. Running without FastLogin integration.")
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to initialize FastLogin integration: ${e.message}")
        }
    }

    @EventHandler
    fun onPlayerDisconnect(event: PlayerDisconnectEvent) {
        // Does nothing while the manager is null.
        val manager = premiumStatusManager ?: return
        manager.onPlayerDisconnect(event.player.name)
    }

    fun getStatusManager(): PremiumStatusManager? = premiumStatusManager
}
