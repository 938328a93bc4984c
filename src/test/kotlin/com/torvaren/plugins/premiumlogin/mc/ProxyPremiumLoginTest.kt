/*
 * Tests the premium-login plugin on both proxies against one shared host. The Velocity test builds
 * a proxy with Pano, FastLogin and the plugin. It checks that the plugin's manager appears only
 * when the proxy starts, and that FastLogin toggle and auto-login events set platform statuses. It
 * also checks that a web sign-in's push comes back into FastLogin storage and the manager, that
 * disconnects and shutdown clear the cache, and that without Pano no manager is made. The
 * BungeeCord test registers the two listeners by hand on a Bungee EventBus and fires the same
 * events.
 */
package com.torvaren.plugins.premiumlogin.mc

import com.github.games647.fastlogin.bungee.event.BungeeFastLoginAutoLoginEvent
import com.github.games647.fastlogin.bungee.event.BungeeFastLoginPremiumToggleEvent
import com.github.games647.fastlogin.core.shared.LoginSession
import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent.PremiumToggleReason
import com.github.games647.fastlogin.core.storage.SQLStorage
import com.github.games647.fastlogin.velocity.FastLoginVelocity
import com.github.games647.fastlogin.velocity.event.VelocityFastLoginAutoLoginEvent
import com.github.games647.fastlogin.velocity.event.VelocityFastLoginPremiumToggleEvent
import com.torvaren.plugins.pano.core.PanoVelocityPlugin
import com.torvaren.plugins.premiumlogin.mc.bungee.AutoLoginListener
import com.torvaren.plugins.premiumlogin.mc.bungee.PremiumToggleListener
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import com.torvaren.plugins.premiumlogin.mc.velocity.PremiumLoginVelocityPlugin
import com.velocitypowered.api.event.connection.DisconnectEvent
import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.ProxyServer
import kotlinx.coroutines.runBlocking
import net.md_5.bungee.event.EventBus
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.UUID
import java.util.logging.Logger

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProxyPremiumLoginTest {
    private lateinit var host: GameServerHost

    @BeforeAll
    fun start() = runBlocking { host = GameServerHost().start() }

    @AfterAll
    fun stop() = runBlocking { host.stop() }

    @Test
    fun `Velocity - starts on proxy initialize, pushes toggles and auto-logins, takes pushes, drops players, clears on shutdown`() = runBlocking {
        val proxy = ProxyServer()
        val pano = host.pano()
        proxy.addPlugin("pano", PanoVelocityPlugin(pano))
        // FastLogin's storage is used to make the profiles that the events carry.
        val storage = (proxy.addPlugin("fastlogin", FastLoginVelocity()) as FastLoginVelocity).core.storage
        val plugin = proxy.loadPlugin("premiumlogin", PremiumLoginVelocityPlugin::class.java) as PremiumLoginVelocityPlugin
        // No manager exists before `start`; it is created on proxy initialize.
        assertNull(plugin.getStatusManager())
        proxy.start()
        val manager = plugin.getStatusManager()!!
        awaitConnected(pano)
        try {
            // A toggle pushes the profile's flag, with FASTLOGIN as the source: Sam (true) becomes
            // PREMIUM and Tess (false) becomes CRACKED.
            proxy.eventManager.fire(VelocityFastLoginPremiumToggleEvent(storage.add("Sam", true), PremiumToggleReason.COMMAND_SELF))
            proxy.eventManager.fire(VelocityFastLoginPremiumToggleEvent(storage.add("Tess", false), PremiumToggleReason.COMMAND_OTHER))
            // The session has no name, so the status is filed under the profile's name, Uma. An
            // auto-login counts as PREMIUM even though the profile's flag is false.
            proxy.eventManager.fire(VelocityFastLoginAutoLoginEvent(LoginSession(null, null), storage.add("Uma", false)))
            // A cancelled auto-login pushes nothing, so Vic stays AUTO, as the assertion below
            // shows.
            proxy.eventManager.fire(VelocityFastLoginAutoLoginEvent(LoginSession("Vic", null), storage.add("Vic", false)).apply { isCancelled = true })
            assertEquals("PREMIUM", host.accountType("Sam"))
            assertEquals("FASTLOGIN", host.status("Sam").getString("source"))
            assertEquals("CRACKED", host.accountType("Tess"))
            assertEquals("PREMIUM", host.accountType("Uma")) // the profile's name when the session has none
            assertEquals("AUTO", host.accountType("Vic"))

            // Tess was pushed as CRACKED above. Signing her in makes the platform push PREMIUM
            // back, which must set her FastLogin profile and replace the manager's cached CRACKED.
            host.signIn("Tess")
            eventually("push") { storage.loadProfile("Tess")!!.isOnlinemodePreferred }
            eventually("the push replaces the synced CRACKED") { manager.getAccountType("Tess") == "PREMIUM" }
            // Sam's disconnect drops his entry from the manager's cache.
            proxy.eventManager.fire(DisconnectEvent(Player("Sam")))
            assertNull(manager.getAccountType("Sam"))
            // Shutdown clears the whole cache, Tess included.
            proxy.shutdown()
            assertNull(manager.getAccountType("Tess"))
        } finally {
            // Disconnecting in `finally` keeps a failed assertion from leaving this client
            // attached to the shared host.
            pano.platformManager.disconnect()
        }

        // A second proxy with no Pano plugin: starting it must leave the manager null.
        val alone = ProxyServer()
        val lonely = alone.loadPlugin("premiumlogin", PremiumLoginVelocityPlugin::class.java) as PremiumLoginVelocityPlugin
        alone.start()
        assertNull(lonely.getStatusManager()) // no core plugin
    }

    @Test
    fun `BungeeCord - the listeners push toggles and auto-logins from real Bungee events`() = runBlocking {
        // Nothing in this test connects the client for us, so it is connected and awaited here.
        val pano = host.pano().also { it.platformManager.connect(); awaitConnected(it) }
        val logger = Logger.getLogger("bungee")
        val manager = PremiumStatusManager(pano.platformManager, logger)
        // The listeners are registered directly on a Bungee EventBus with a hand-built manager,
        // without a running proxy.
        val bus = EventBus(logger).apply { register(PremiumToggleListener(manager, logger)); register(AutoLoginListener(manager, logger)) }
        bus.post(BungeeFastLoginPremiumToggleEvent(SQLStorage().add("Wes", false), PremiumToggleReason.COMMAND_SELF))
        // The session's name, Xia, wins over the profile's name, x, and the auto-login is pushed
        // as PREMIUM.
        bus.post(BungeeFastLoginAutoLoginEvent(LoginSession("Xia", UUID.randomUUID()), SQLStorage().add("x", false)))
        bus.post(BungeeFastLoginAutoLoginEvent(LoginSession("Yan", null), SQLStorage().add("Yan", false)).apply { isCancelled = true })
        assertEquals("CRACKED", host.accountType("Wes"))
        assertEquals("FASTLOGIN", host.status("Wes").getString("source"))
        assertEquals("PREMIUM", host.accountType("Xia"))
        // The manager also keeps Xia's type locally after the push.
        assertNotNull(manager.getAccountType("Xia"))
        assertEquals("AUTO", host.accountType("Yan"))
        pano.platformManager.disconnect()
    }
}
