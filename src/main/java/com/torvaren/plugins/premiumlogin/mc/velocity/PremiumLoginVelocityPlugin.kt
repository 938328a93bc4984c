/*
 * Wires the premium-login feature into a Velocity proxy once the proxy initializes. It locates the
 * pano plugin, hooks into FastLogin's core when that plugin is present, and builds the
 * PremiumStatusManager. It then registers a message handler with Pano's platform manager and
 * subscribes toggle and auto-login listeners. Disconnect and shutdown events are passed on to the
 * manager, and both do nothing if initialization stopped early.
 */
package com.torvaren.plugins.premiumlogin.mc.velocity

import com.github.games647.fastlogin.velocity.FastLoginVelocity
import com.google.inject.Inject
import com.torvaren.plugins.pano.core.helper.PanoPluginMain
import com.torvaren.plugins.premiumlogin.mc.core.FastLoginIntegration
import com.torvaren.plugins.premiumlogin.mc.core.PlayerPremiumStatusUpdatedHandler
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.DisconnectEvent
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent
import com.velocitypowered.api.proxy.ProxyServer
import java.util.logging.Logger

class PremiumLoginVelocityPlugin {

    @Inject
    private lateinit var server: ProxyServer

    @Inject
    private lateinit var logger: Logger

    /**
     * Stays null when initialization returns early, so disconnect and shutdown do nothing and
     * getStatusManager returns null.
     */
    private var premiumStatusManager: PremiumStatusManager? = null

    private lateinit var fastLoginIntegration: FastLoginIntegration

    @Subscribe
    fun onProxyInitialize(event: ProxyInitializeEvent) {
        val panoPlugin = server.pluginManager.getPlugin("pano")

        if (panoPlugin.isEmpty) {
            logger.severe("[PremiumLogin] Pano MC plugin not found! Disabling...")
            return
        }

        val instance = panoPlugin.get().instance
        if (instance.isEmpty) {
            logger.severe("[PremiumLogin] Pano MC plugin instance not available! Disabling...")
            return
        }

        // Throws ClassCastException if the pano instance is not a PanoPluginMain, which ends
        // initialization before anything is registered.
        val panoMain = instance.get() as PanoPluginMain
        val platformManager = panoMain.pano.platformManager

        fastLoginIntegration = FastLoginIntegration(logger)

        // Runs before the manager is built, so the integration handed to the manager has already
        // received FastLogin's core when FastLogin is available.
        initFastLogin()

        val manager = PremiumStatusManager(platformManager, logger, fastLoginIntegration)
        premiumStatusManager = manager
        platformManager.registerMessageHandler(PlayerPremiumStatusUpdatedHandler(fastLoginIntegration, manager, logger))

        server.eventManager.register(this, PremiumToggleListener(manager, logger))
        server.eventManager.register(this, AutoLoginListener(manager, logger))

        logger.info("[PremiumLogin] Velocity plugin enabled!")
    }

    @Subscribe
    fun onProxyShutdown(event: ProxyShutdownEvent) {
        premiumStatusManager?.clear()
        logger.info("[PremiumLogin] Velocity plugin disabled.")
    }

    /**
     * Any exception here, including a failed cast to FastLoginVelocity, is logged as a warning so
     * proxy startup continues. A FastLogin plugin that is present but has no instance logs
     * nothing.
     */
    private fun initFastLogin() {
        try {
            val fastLoginPlugin = server.pluginManager.getPlugin("fastlogin")
            if (fastLoginPlugin.isPresent) {
                val instance = fastLoginPlugin.get().instance
                if (instance.isPresent) {
                    val fastLoginVelocity = instance.get() as FastLoginVelocity
                    val core = fastLoginVelocity.core
                    fastLoginIntegration.init(core)
                    logger.info("[PremiumLogin] FastLogin detected and API integration initialized!")
                }
            } else {
                logger.info("[PremiumLogin] FastLogin not found. Running without FastLogin integration.")
            }
        } catch (e: Exception) {
            logger.warning("[PremiumLogin] Failed to initialize FastLogin integration: ${e.message}")
        }
    }

    @Subscribe
    fun onDisconnect(event: DisconnectEvent) {
        // Passes the username, not the UUID, to the manager.
        premiumStatusManager?.onPlayerDisconnect(event.player.username)
    }

    /**
     * Returns null before initialization or after it stopped early.
     */
    fun getStatusManager(): PremiumStatusManager? = premiumStatusManager
}
