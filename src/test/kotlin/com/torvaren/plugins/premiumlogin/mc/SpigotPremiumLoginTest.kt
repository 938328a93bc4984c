/*
 * Tests the Spigot premium-login plugin on Bukkit servers built by the `Spigot` helper, all
 * against one shared host. The last server made is shut down after each test. The tests cover:
 * enabling with Pano, disabling without it and running without FastLogin; listener registration
 * following the platform connection; pre-login applying platform statuses to FastLogin profiles;
 * toggle and auto-login pushes; quits clearing the cache; the status manager's API on its own; and
 * handling of pushed web sign-in statuses. `ready` must succeed before a test relies on the
 * FastLogin listeners, because they are registered only once the platform connection is up.
 */
package com.torvaren.plugins.premiumlogin.mc

import com.github.games647.fastlogin.bukkit.FastLoginBukkit
import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginAutoLoginEvent
import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginPreLoginEvent
import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginPremiumToggleEvent
import com.github.games647.fastlogin.core.shared.LoginSession
import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent.PremiumToggleReason
import com.torvaren.plugins.pano.core.Pano
import com.torvaren.plugins.pano.core.PanoBukkitPlugin
import com.torvaren.plugins.premiumlogin.mc.core.FastLoginIntegration
import com.torvaren.plugins.premiumlogin.mc.core.PremiumStatusManager
import com.torvaren.plugins.premiumlogin.mc.spigot.PremiumLoginSpigotPlugin
import kotlinx.coroutines.runBlocking
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerQuitEvent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.UUID
import java.util.logging.Logger

/**
 * PER_CLASS lets the non-static lifecycle methods share one started host.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SpigotPremiumLoginTest {
    private lateinit var host: GameServerHost
    /**
     * Holds the last server a `Spigot` built, so `shutdown` can stop it after each test.
     */
    private var server: Server? = null

    @BeforeAll
    fun start() = runBlocking { host = GameServerHost().start() }

    @AfterAll
    fun stop() = runBlocking { host.stop() }

    @AfterEach
    fun shutdown() {
        // The safe call covers tests that build no server through `Spigot`.
        server?.shutdown()
    }

    /** A Bukkit server with the plugins asked for, enabled in order; the premium login plugin last. */
    private inner class Spigot(val pano: Pano? = host.pano(), val fastLogin: FastLoginBukkit? = FastLoginBukkit()) {
        /**
         * A fresh plugin instance per server, so its enabled state and manager belong to this
         * server alone.
         */
        val plugin = PremiumLoginSpigotPlugin()
        /**
         * Each `Spigot` makes a new Server, sets it as Bukkit's global server and records it in
         * `server`, replacing the previous one. Tests that build several shut the old one down
         * first.
         */
        val plugins = Server().also { server = it; Bukkit.setServer(it) }.pluginManager
        /**
         * Throws if this server was built without FastLogin.
         */
        val storage get() = fastLogin!!.core.storage
        /**
         * Throws if the plugin made no manager, as happens without Pano.
         */
        val manager get() = plugin.getStatusManager()!!

        init {
            // Pano, then FastLogin, then premium login; a null argument skips that plugin.
            pano?.let { plugins.enablePlugin(plugins.loadPlugin("Pano", PanoBukkitPlugin(it))) }
            fastLogin?.let { plugins.enablePlugin(plugins.loadPlugin("FastLogin", it)) }
            plugins.enablePlugin(plugins.loadPlugin("PremiumLogin", plugin))
        }

        /** Waits until the connection monitor has registered the FastLogin listeners. */
        suspend fun ready() = apply {
            // A random 8-character suffix means a probe name never already has PREMIUM from an
            // earlier test on the shared host, so the wait cannot pass early.
            val probe = storage.add("probe-" + UUID.randomUUID().toString().take(8), true)
            // The event is fired again on every attempt, because calls made before the listeners
            // are registered are simply lost.
            eventually("listeners") { plugins.callEvent(BukkitFastLoginAutoLoginEvent(LoginSession(probe.name, null), probe)); host.accountType(probe.name) == "PREMIUM" }
        }
    }

    @Test
    fun `enables with the core plugin, disables itself without it, runs on without FastLogin`() = runBlocking {
        val spigot = Spigot().ready()
        assertTrue(spigot.plugin.isEnabled)
        spigot.storage.add("Alex", false)
        // Forcing PREMIUM must also set FastLogin's flag on the stored profile, from false to
        // true.
        spigot.manager.forceUpdateStatus("Alex", "", "PREMIUM")
        assertEquals(true, spigot.storage.loadProfile("Alex")!!.isOnlinemodePreferred) // FastLogin found
        // Shut down before the next `Spigot` replaces the global server.
        server!!.shutdown()

        // Without Pano the plugin disables itself and makes no manager.
        val noCore = Spigot(pano = null)
        assertFalse(noCore.plugin.isEnabled)
        assertNull(noCore.plugin.getStatusManager())
        server!!.shutdown()

        // Without FastLogin the plugin still enables. `ready` needs FastLogin storage, so the
        // connection is awaited directly, and a forced status still reaches the platform.
        val noFastLogin = Spigot(fastLogin = null)
        assertTrue(noFastLogin.plugin.isEnabled)
        awaitConnected(noFastLogin.pano!!)
        assertTrue(noFastLogin.manager.forceUpdateStatus("Blake", "", "CRACKED"))
        assertEquals("CRACKED", host.accountType("Blake"))
    }

    @Test
    fun `listeners follow the platform connection`() = runBlocking {
        // The capture is attached to the logger named by the plugin class's simple name.
        val log = LogLines(PremiumLoginSpigotPlugin::class.java.simpleName)
        // A 2500 ms reconnect delay leaves a window, between unregister and re-register, for
        // firing an event that must be ignored.
        val spigot = Spigot(pano = host.pano(reconnectMillis = 2500)).ready()
        val casey = spigot.storage.add("Casey", true)
        // Cleared so the count at the end sees only the registration after the drop.
        log.lines.clear()
        host.dropConnections()
        eventually("listeners removed") { log.has("listeners unregistered") }
        spigot.plugins.callEvent(BukkitFastLoginAutoLoginEvent(LoginSession("Casey", null), casey))
        // With the listeners gone, the auto-login is not detected.
        assertFalse(log.has("Auto-login detected: 'Casey'"))
        eventually("listeners back") { log.has("listeners registered") }
        spigot.plugins.callEvent(BukkitFastLoginAutoLoginEvent(LoginSession("Casey", null), casey))
        assertEquals("PREMIUM", host.accountType("Casey"))
        // Exactly one registration after the reconnect, so listeners are not registered twice.
        assertEquals(1, log.lines.count { "listeners registered" in it })
    }

    @Test
    fun `pre-login takes PREMIUM or CRACKED from the platform, AUTO leaves FastLogin's choice`() = runBlocking {
        val spigot = Spigot().ready()
        // Dana and Eli get platform statuses; Finn and Gus have none, so they stay AUTO.
        host.setStatus("Dana", "PREMIUM")
        host.setStatus("Eli", "CRACKED")
        // Each case gives the stored flag before and after pre-login. Dana goes false→true
        // (PREMIUM) and Eli true→false (CRACKED), while Finn (true) and Gus (false) keep
        // FastLogin's choice. The flag is checked on the event's profile and in storage.
        for ((name, before, after) in listOf(Triple("Dana", false, true), Triple("Eli", true, false), Triple("Finn", true, true), Triple("Gus", false, false))) {
            val profile = spigot.storage.add(name, before)
            spigot.plugins.callEvent(BukkitFastLoginPreLoginEvent(name, profile))
            assertEquals(after, profile.isOnlinemodePreferred, name)
            assertEquals(after, spigot.storage.loadProfile(name)!!.isOnlinemodePreferred, name)
        }
    }

    @Test
    fun `toggle and auto-login push to the platform, quit drops the player`() = runBlocking {
        val spigot = Spigot().ready()
        // Toggles push the profile's flag with FASTLOGIN as the source: Hana (true) becomes
        // PREMIUM and Ivo (false) becomes CRACKED.
        spigot.plugins.callEvent(BukkitFastLoginPremiumToggleEvent(spigot.storage.add("Hana", true), PremiumToggleReason.COMMAND_SELF))
        spigot.plugins.callEvent(BukkitFastLoginPremiumToggleEvent(spigot.storage.add("Ivo", false), PremiumToggleReason.COMMAND_OTHER))
        assertEquals("PREMIUM", host.accountType("Hana"))
        assertEquals("FASTLOGIN", host.status("Hana").getString("source"))
        assertEquals("CRACKED", host.accountType("Ivo"))

        val jade = spigot.storage.add("Jade", false)
        spigot.plugins.callEvent(BukkitFastLoginAutoLoginEvent(LoginSession("Jade", UUID.randomUUID()), jade))
        assertEquals("PREMIUM", host.accountType("Jade"))
        // The lower-case lookup still finds Jade.
        assertEquals("PREMIUM", spigot.manager.getAccountType("jade"))
        // A cancelled auto-login pushes nothing, so Kai stays AUTO.
        spigot.plugins.callEvent(BukkitFastLoginAutoLoginEvent(LoginSession("Kai", null), spigot.storage.add("Kai", false)).apply { isCancelled = true })
        assertEquals("AUTO", host.accountType("Kai"))

        // Quitting drops Jade from the manager's cache.
        spigot.plugins.callEvent(PlayerQuitEvent(Player("Jade")))
        assertNull(spigot.manager.getAccountType("Jade"))
        // Lena has a detected type but was never synced. After she quits, a sync finds no detected
        // type, so it returns and leaves AUTO.
        spigot.manager.setDetectedType("Lena", "CRACKED")
        spigot.plugins.callEvent(PlayerQuitEvent(Player("Lena")))
        assertEquals("AUTO", spigot.manager.syncPlayerStatus("Lena", "")) // the detected type went with her
        assertEquals("AUTO", host.accountType("Lena"))
    }

    @Test
    fun `the status manager syncs, queries and detects`() = runBlocking {
        val pano = host.pano().also { it.platformManager.connect(); awaitConnected(it) }
        val fastLogin = FastLoginBukkit()
        // The manager is built by hand with a FastLogin integration bound to this FastLogin core,
        // so syncs can write its profiles.
        val manager = PremiumStatusManager(pano.platformManager, Logger.getLogger("test"), FastLoginIntegration(Logger.getLogger("test")).apply { init(fastLogin.core) })
        assertTrue(manager.isPlatformConnected())

        manager.setDetectedType("Mia", "CRACKED")
        // With no platform status, the detected CRACKED is what gets synced, and it is recorded
        // with SERVER as the source.
        assertEquals("CRACKED", manager.syncPlayerStatus("Mia", ""))
        assertEquals("SERVER", host.status("Mia").getString("source"))
        assertEquals("CRACKED", host.accountType("Mia"))

        // Nico's platform PREMIUM beats his detected CRACKED. The sync returns PREMIUM and flips
        // his FastLogin flag from false to true.
        host.setStatus("Nico", "PREMIUM")
        fastLogin.core.storage.add("Nico", false)
        manager.setDetectedType("Nico", "CRACKED")
        assertEquals("PREMIUM", manager.syncPlayerStatus("Nico", ""))
        assertEquals(true, manager.isPremium("Nico"))
        assertEquals(true, fastLogin.core.storage.loadProfile("Nico")!!.isOnlinemodePreferred)
        assertEquals("PREMIUM", host.accountType("Nico"))
        // With nothing detected and no platform status, the sync returns AUTO and `isPremium` is
        // false. For Pia, who was never synced, `isPremium` is null.
        assertEquals("AUTO", manager.syncPlayerStatus("Oli", ""))
        assertEquals(false, manager.isPremium("Oli"))
        assertNull(manager.isPremium("Pia"))
        assertEquals("PREMIUM", manager.queryPanoStatus("Nico"))

        // A random UUID is taken as PREMIUM, and the UUID built from "OfflinePlayer:" plus the
        // name as CRACKED. A string that does not parse gives null.
        assertEquals("PREMIUM", manager.detectTypeFromUuid(UUID.randomUUID().toString()))
        assertEquals("CRACKED", manager.detectTypeFromUuid(UUID.nameUUIDFromBytes("OfflinePlayer:Pia".toByteArray()).toString()))
        assertNull(manager.detectTypeFromUuid("not-a-uuid"))
        pano.platformManager.disconnect()

        // This client is never connected, so every call that needs the platform returns null or
        // false.
        val offline = PremiumStatusManager(host.pano().platformManager, Logger.getLogger("test"))
        assertFalse(offline.isPlatformConnected())
        assertNull(offline.syncPlayerStatus("Nico", ""))
        assertNull(offline.queryPanoStatus("Nico"))
        assertFalse(offline.forceUpdateStatus("Nico", "", "CRACKED"))
        assertNull(offline.isPremium("Nico"))
    }

    @Test
    fun `a web sign-in's status push reaches FastLogin and the manager, a blank or unknown one changes nothing`() = runBlocking {
        val spigot = Spigot().ready()
        spigot.storage.add("Quinn", false)
        spigot.storage.add("Rio", true)
        // A push with a blank name and one with a blank type must change nothing, as the checks on
        // Quinn and Rio below show.
        host.push("", "CRACKED")
        host.push("Rio", "")
        assertEquals("AUTO", spigot.manager.syncPlayerStatus("Quinn", ""))
        // The sign-in answers with the action "login", and its push should set Quinn's FastLogin
        // flag and the manager's type.
        assertEquals("login", host.signIn("Quinn").getString("action"))
        eventually("push") { spigot.storage.loadProfile("Quinn")!!.isOnlinemodePreferred }
        eventually("the synced type follows the push") { spigot.manager.isPremium("Quinn") == true }
        assertEquals("PREMIUM", spigot.manager.syncPlayerStatus("Quinn", ""))
        assertEquals("PREMIUM", host.accountType("Quinn"))
        assertTrue(spigot.storage.loadProfile("Rio")!!.isOnlinemodePreferred)
        // Rio's flag was already true, and the platform has no status for him, so the sync still
        // returns AUTO.
        assertEquals("AUTO", spigot.manager.syncPlayerStatus("Rio", ""))

        val log = LogLines(PremiumLoginSpigotPlugin::class.java.simpleName)
        // The lower-case "premium" is not a known type. It is logged and ignored, and not sent
        // back to the platform.
        host.push("Rio", "premium")
        eventually("unknown push") { log.has("Unknown account type 'premium'") }
        assertEquals("AUTO", spigot.manager.syncPlayerStatus("Rio", ""))
        assertFalse(log.has("Pushing detected type 'premium'")) // not sent back to the platform
        // False because Rio's last sync returned AUTO.
        assertEquals(false, spigot.manager.isPremium("Rio"))
    }
}
