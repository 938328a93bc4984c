// Stand-in for the game-server core plugin (its Pano instance and its plugin for Bukkit, BungeeCord
// and Velocity): holds the platform manager and connects it when the plugin starts.
package com.torvaren.plugins.pano.core

import com.torvaren.plugins.pano.core.helper.PanoPluginMain
import com.torvaren.plugins.pano.core.platform.PlatformManager
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent
import org.bukkit.plugin.java.JavaPlugin
import java.util.logging.Logger

class Pano(val platformManager: PlatformManager) {
    companion object {
        /** Settings from the environment: `PANO_PLATFORM_URL`, `PANO_SERVER_SECRET`, `PANO_SERVER_NAME`, `PANO_RECONNECT_MILLIS`. */
        fun fromEnvironment(logger: Logger, env: Map<String, String> = System.getenv()) = Pano(
            PlatformManager(
                env["PANO_PLATFORM_URL"] ?: "ws://127.0.0.1:8088/api/server/ws",
                env["PANO_SERVER_SECRET"] ?: "pano-server-secret",
                env["PANO_SERVER_NAME"] ?: "server",
                env["PANO_RECONNECT_MILLIS"]?.toLong() ?: 5000L,
                logger,
            )
        )
    }
}

/** The core plugin on Bukkit, named "Pano". */
class PanoBukkitPlugin(pano: Pano? = null) : JavaPlugin(), PanoPluginMain {
    override val pano = pano ?: Pano.fromEnvironment(logger)

    override fun onEnable() = pano.platformManager.connect()

    override fun onDisable() = pano.platformManager.disconnect()
}

/** The core plugin on BungeeCord, named "Pano". */
class PanoBungeePlugin : net.md_5.bungee.api.plugin.Plugin(), PanoPluginMain {
    override val pano by lazy { Pano.fromEnvironment(logger) }

    override fun onEnable() = pano.platformManager.connect()

    override fun onDisable() = pano.platformManager.disconnect()
}

/** The core plugin on Velocity, id "pano". */
class PanoVelocityPlugin(override val pano: Pano) : PanoPluginMain {
    @Subscribe
    fun onProxyInitialize(event: ProxyInitializeEvent) = pano.platformManager.connect()

    @Subscribe
    fun onProxyShutdown(event: ProxyShutdownEvent) = pano.platformManager.disconnect()
}
