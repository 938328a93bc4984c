/*
 * Wires premium-login handling into a Bukkit server that also runs the Pano plugin. onEnable takes
 * Pano's platform manager, initializes the FastLogin integration, builds the shared
 * PremiumStatusManager and registers a status-update message handler that uses the same manager
 * and integration. A once-per-second main-thread task watches whether the platform is configured
 * and has a WebSocket. It registers the three FastLogin listeners when that turns true and
 * unregisters them when it turns false. Player quits are forwarded to the manager, and onDisable
 * cancels the monitor, removes the listeners and clears the manager, guarding against an onEnable
 * that stopped early.
 */
package com.torvaren.plugins.premiumlogin.mc.spigot

import com.github.games647.fastlogin.bukkit.FastLoginBukkit
import com.github.games647.fastlogin.core.shared.FastLoginCore
import com.torvaren.plugins.pano.core.helper.PanoPluginMain
import com.torvaren.plugins.pano.core.platform.PlatformManager
import com.torvaren.plugins.premiumlogin.mc.core.FastLoginIntegration
import com.torvaren.plugins.premiumlogin.mc.core.PlayerPremiumStatusUpdatedHandler
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.java.JavaPlugin

/**
 * PremiumLogin Spigot plugin'i.
 *
 * Pano üzerinde çalışan Minecraft sunucusunda premium/cracked durumunu
 * FastLogin entegrasyonu ile yönetir.
 *
 * AKTİF/PASİF SİSTEM:
 * OnEnable'da temel bileşenler ve FastLogin entegrasyonu başlatılır.
 * Platform yapılandırılmış ve WebSocket bağlıysa:
 *   - 3 listener kaydedilir
 * WebSocket koparsa:
 *   - 3 listener kaldırılır
 * Yeniden bağlanma otomatik olarak yakalanır ve listener'lar yeniden kaydedilir.
 */
class PremiumLoginSpigotPlugin : JavaPlugin(), Listener {

    /**
     * Assigned only after Pano is found. The monitor, the quit handler, onDisable and
     * getStatusManager all check isInitialized before touching it.
     */
    private lateinit var premiumStatusManager: PremiumStatusManager
    private lateinit var platformManager: PlatformManager
    private val fastLoginIntegration = FastLoginIntegration(logger)

    // Dinamik listener yönetimi
    private var preLoginListener: PreLoginListener? = null
    /**
     * These listener fields are non-null only while registered. preLoginListener alone serves as
     * the "already registered" marker.
     */
    private var premiumToggleListener: PremiumToggleListener? = null
    private var autoLoginListener: AutoLoginListener? = null

    // Bağlantı izleme
    private var connectionMonitorTaskId: Int = -1
    /**
     * Holds the last observed connection state, so the monitor acts only on transitions and not on
     * every tick.
     */
    private var wasConnected: Boolean = false

    override fun onEnable() {
        // Without Pano the plugin disables itself and returns before any lateinit field is
        // assigned.
        val panoPlugin = Bukkit.getPluginManager().getPlugin("Pano")
        if (panoPlugin == null) {
            logger.severe("[PremiumLogin] Pano MC plugin not found! Disabling...")
            Bukkit.getPluginManager().disablePlugin(this)
            return
        }

        platformManager = (panoPlugin as PanoPluginMain).pano.platformManager

        // FastLogin entegrasyonunu başlat (bağlantıyı beklemeden)
        initFastLogin()

        // The manager receives the integration, and the message handler below shares both, so all
        // of them act on the same state.
        premiumStatusManager = PremiumStatusManager(platformManager, logger, fastLoginIntegration)
        platformManager.registerMessageHandler(PlayerPremiumStatusUpdatedHandler(fastLoginIntegration, premiumStatusManager, logger))

        // Registers only this class's quit handler here. The FastLogin listeners wait for the
        // monitor to see a connection.
        Bukkit.getPluginManager().registerEvents(this, this)

        // Bağlantı izleme task'ını başlat
        startConnectionMonitor()

        logger.info("[PremiumLogin] Spigot plugin enabled!")
    }

    override fun onDisable() {
        stopConnectionMonitor()
        unregisterFastLoginListeners()

        // onDisable also runs after the early disable in onEnable, when the manager was never
        // created.
        if (::premiumStatusManager.isInitialized) {
            premiumStatusManager.clear()
        }

        logger.info("[PremiumLogin] Spigot plugin disabled.")
    }

    /**
     * Her saniye WebSocket bağlantı durumunu kontrol eden task.
     * Bağlantı varsa listener'ları kaydeder, yoksa kaldırır.
     */
    private fun startConnectionMonitor() {
        // The first run is after 20 ticks and then every 20 ticks on the main thread. The returned
        // id is kept so stopConnectionMonitor can cancel it.
        connectionMonitorTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, Runnable {
            val isConnected = ::premiumStatusManager.isInitialized &&
                    platformManager.isPlatformConfigured &&
                    platformManager.webSocket != null

            // Example: the previous tick was disconnected (wasConnected false), and now the
            // platform is configured with a WebSocket (isConnected true), so the listeners are
            // registered once. Later ticks that stay connected do nothing.
            if (isConnected && !wasConnected) {
                // Bağlantı kuruldu - listener'ları kaydet
                registerFastLoginListeners()
                wasConnected = true
            } else if (!isConnected && wasConnected) {
                // Bağlantı koptu - listener'ları kaldır
                unregisterFastLoginListeners()
                wasConnected = false
            }
        }, 20L, 20L) // Her 20 tick'te bir kontrol (1 saniye)
    }

    private fun stopConnectionMonitor() {
        // -1 means no task is scheduled, so repeated calls do nothing.
        if (connectionMonitorTaskId != -1) {
            Bukkit.getScheduler().cancelTask(connectionMonitorTaskId)
            connectionMonitorTaskId = -1
        }
    }

    private fun registerFastLoginListeners() {
        // Returning early avoids registering a second set of listeners, whose handlers would then
        // run twice per event.
        if (preLoginListener != null) return // Zaten kayıtlı

        preLoginListener = PreLoginListener(premiumStatusManager, fastLoginIntegration, logger)
        premiumToggleListener = PremiumToggleListener(premiumStatusManager, logger)
        autoLoginListener = AutoLoginListener(premiumStatusManager, logger)

        // The !! operators refer to values assigned just above.
        Bukkit.getPluginManager().registerEvents(preLoginListener!!, this)
        Bukkit.getPluginManager().registerEvents(premiumToggleListener!!, this)
        Bukkit.getPluginManager().registerEvents(autoLoginListener!!, this)

        logger.info("[PremiumLogin] Platform connected → FastLogin listeners registered.")
    }

    private fun unregisterFastLoginListeners() {
        // unregisterAll removes every handler of that listener object. Null fields are skipped, so
        // calling this when nothing is registered only logs.
        preLoginListener?.let { HandlerList.unregisterAll(it) }
        preLoginListener = null

        premiumToggleListener?.let { HandlerList.unregisterAll(it) }
        premiumToggleListener = null

        autoLoginListener?.let { HandlerList.unregisterAll(it) }
        autoLoginListener = null

        logger.info("[PremiumLogin] Platform disconnected → FastLogin listeners unregistered.")
    }

    private fun initFastLogin() {
        try {
            val fastLoginPlugin = Bukkit.getPluginManager().getPlugin("FastLogin")
            // A FastLogin plugin that is present but disabled is treated like a missing one.
            if (fastLoginPlugin != null && fastLoginPlugin.isEnabled) {
                val fastLoginBukkit = fastLoginPlugin as FastLoginBukkit
                val core: FastLoginCore<*, *, *> = fastLoginBukkit.core
                fastLoginIntegration.init(core)
                logger.info("[PremiumLogin] FastLogin detected and API integration initialized!")
            } else {
                logger.info("[PremiumLogin] FastLogin not found. Running without FastLogin integration.")
            }
        } catch (e: Exception) {
            // Any exception during the cast or init leaves the plugin running without FastLogin
            // integration.
            logger.warning("[PremiumLogin] Failed to initialize FastLogin integration: ${e.message}")
        }
    }

    // ─── Player Quit Handler ─────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerQuit(event: PlayerQuitEvent) {
        // Quits can occur when onEnable returned before creating the manager.
        if (!::premiumStatusManager.isInitialized) return
        premiumStatusManager.onPlayerDisconnect(event.player.name)
    }

    /**
     * Status manager'a erişim sağlar; henüz başlatılmadıysa null döner.
     */
    fun getStatusManager(): PremiumStatusManager? {
        // Returns null when Pano was missing or onEnable has not yet reached the manager's
        // creation.
        return if (::premiumStatusManager.isInitialized) premiumStatusManager else null
    }
}
