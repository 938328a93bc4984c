// Examples (README, "Game servers"): a Bukkit stand-in server and a Velocity stand-in proxy, each
// with the core plugin connected to the host, the FastLogin stand-in and the premium login plugin;
// the player "Steve" then logs in through FastLogin. They run until stopped, taking the host's pushes.
package com.torvaren.plugins.pano.core.example

import com.github.games647.fastlogin.bukkit.FastLoginBukkit
import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginAutoLoginEvent
import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginPreLoginEvent
import com.github.games647.fastlogin.core.shared.LoginSession
import com.github.games647.fastlogin.core.storage.StoredProfile
import com.github.games647.fastlogin.velocity.FastLoginVelocity
import com.github.games647.fastlogin.velocity.event.VelocityFastLoginAutoLoginEvent
import com.torvaren.plugins.pano.core.Pano
import com.torvaren.plugins.pano.core.PanoBukkitPlugin
import com.torvaren.plugins.pano.core.PanoVelocityPlugin
import com.velocitypowered.api.proxy.ProxyServer
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID
import java.util.logging.Logger

private const val PLAYER = "Steve"

private fun awaitConnection(pano: Pano) {
    while (pano.platformManager.webSocket == null) Thread.sleep(100)
}

object BukkitExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // Server is built directly here, whereas in Bukkit org.bukkit.Server is an interface that
        // the server software implements.
        val server = Server().also { Bukkit.setServer(it) }
        val plugins = server.pluginManager
        // Bukkit's PluginManager.loadPlugin takes a jar File, not a name and a plugin instance as
        // here.
        val pano = plugins.loadPlugin("Pano", PanoBukkitPlugin()) as PanoBukkitPlugin
        val fastLogin = plugins.loadPlugin("FastLogin", FastLoginBukkit()) as FastLoginBukkit
        val premiumLogin = Class.forName("com.torvaren.plugins.premiumlogin.mc.spigot.PremiumLoginSpigotPlugin")
        plugins.loadPlugin("PremiumLogin", premiumLogin.getDeclaredConstructor().newInstance() as JavaPlugin)
        plugins.plugins.forEach(plugins::enablePlugin)
        Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })

        awaitConnection(pano.pano)
        Thread.sleep(1500) // the premium login plugin's connection monitor checks once a second
        val profile = StoredProfile(UUID.randomUUID(), PLAYER, false).also { fastLogin.core.storage.save(it) }
        plugins.callEvent(BukkitFastLoginPreLoginEvent(PLAYER, profile))
        plugins.callEvent(BukkitFastLoginAutoLoginEvent(LoginSession(PLAYER, profile.id), profile))
        Thread.currentThread().join()
    }
}

object VelocityExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // ProxyServer is constructed here, unlike Velocity, where it is an interface the proxy
        // provides.
        val proxy = ProxyServer()
        val pano = Pano.fromEnvironment(Logger.getLogger("pano"))
        proxy.addPlugin("pano", PanoVelocityPlugin(pano))
        val fastLogin = proxy.addPlugin("fastlogin", FastLoginVelocity()) as FastLoginVelocity
        proxy.loadPlugin("premiumlogin", Class.forName("com.torvaren.plugins.premiumlogin.mc.velocity.PremiumLoginVelocityPlugin"))
        proxy.start()
        Runtime.getRuntime().addShutdownHook(Thread { proxy.shutdown() })

        awaitConnection(pano)
        val profile = StoredProfile(UUID.randomUUID(), PLAYER, false).also { fastLogin.core.storage.save(it) }
        proxy.eventManager.fire(VelocityFastLoginAutoLoginEvent(LoginSession(PLAYER, profile.id), profile))
        Thread.currentThread().join()
    }
}
