// Stand-in for Bukkit's static access point and its server: the server running now, with its
// plugin manager and scheduler.
package org.bukkit

import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    @Volatile
    private var server: Server? = null

    @JvmStatic
    fun setServer(server: Server) {
        this.server = server
    }

    @JvmStatic
    fun getServer(): Server = server ?: throw IllegalStateException("No server is running")

    @JvmStatic
    fun getPluginManager(): PluginManager = getServer().pluginManager

    @JvmStatic
    fun getScheduler(): BukkitScheduler = getServer().scheduler
}

class Server {
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()

    /** Disables every plugin, last loaded first, and stops the main thread. */
    fun shutdown() {
        pluginManager.plugins.reversed().forEach { pluginManager.disablePlugin(it) }
        scheduler.shutdown()
    }
}
