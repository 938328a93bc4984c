/*
 * Starts a test host with the premium-login plugin and gets it ready: setup is finished, an admin
 * is logged in and Microsoft login is switched on. It then connects a second Pano client that is
 * only used to write player statuses. Tests read a player's status over the panel REST client and
 * write it through that client's request/response message. They can also push a status event from
 * the server side or cut every server connection. `start` must run before the other members, and
 * `stop` disconnects the helper client before it stops the host. The top-level helpers poll for a
 * condition, wait for a websocket, seed FastLogin storage and capture logger output.
 */
package com.torvaren.plugins.premiumlogin.mc

import com.github.games647.fastlogin.core.storage.SQLStorage
import com.github.games647.fastlogin.core.storage.StoredProfile
import com.torvaren.platform.host.TestHost
import com.torvaren.platform.server.ServerManager
import com.torvaren.plugins.pano.core.Pano
import com.torvaren.plugins.pano.core.platform.PlatformManager
import com.torvaren.plugins.premiumlogin.mc.core.UpdatePlayerPremiumStatusMessage
import com.torvaren.plugins.premiumlogin.mc.core.UpdatePlayerPremiumStatusRequest
import com.torvaren.plugins.premiumlogin.process
import io.vertx.core.http.HttpMethod
import io.vertx.core.json.JsonObject
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertTrue
import java.util.UUID
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The host with the premium-login plugin, set up, and what game-server tests do against it. */
class GameServerHost {
    /**
     * The host is started with only the premium-login plugin class, given by name.
     */
    private val testHost = TestHost(listOf("com.torvaren.plugins.premiumlogin.PremiumLoginPlugin"))
    private val client = testHost.client()
    /**
     * A getter, so the bean is looked up from the running host's application context on each
     * access; use it only after `start`.
     */
    private val serverManager get() = testHost.host.applicationContext.getBean(ServerManager::class.java)
    /** Another game server, to set a player's status on the platform. */
    private lateinit var other: Pano

    /**
     * `apply` returns this instance, so callers can write `GameServerHost().start()`. Setup and
     * the admin login must come before the config PUT, which the admin client sends.
     */
    suspend fun start() = apply {
        testHost.start()
        client.finishSetup()
        client.login("admin")
        client.json(HttpMethod.PUT, "/api/panel/premium-login/config", JsonObject().put("microsoftLoginEnabled", true).put("microsoftClientId", "client-1").put("microsoftRedirectUri", "http://127.0.0.1/cb"))
        // The helper client is connected and awaited before `start` returns, so `setStatus` can
        // use it at once.
        other = pano().also { it.platformManager.connect(); awaitConnected(it) }
    }

    /**
     * The helper client is disconnected first, while the host it talks to is still running.
     */
    suspend fun stop() {
        other.platformManager.disconnect()
        testHost.stop()
    }

    /**
     * Each call builds a new, unconnected Pano pointed at this host's server websocket.
     * `reconnectMillis` sets its reconnect delay (default 500), and callers or a plugin must
     * connect it.
     */
    fun pano(reconnectMillis: Long = 500) =
        Pano(PlatformManager("ws://127.0.0.1:${testHost.host.port}/api/server/ws", "pano-server-secret", "test", reconnectMillis, Logger.getLogger("pano")))

    suspend fun status(name: String): JsonObject = client.json(HttpMethod.GET, "/api/premium-login/player/$name")

    suspend fun accountType(name: String): String = status(name).getString("accountType")

    /**
     * The wait is repeated because `dropConnections` can cut the helper client. The assertion
     * fails the test unless the platform answers with success.
     */
    suspend fun setStatus(name: String, type: String) {
        awaitConnected(other)
        assertTrue(other.platformManager.sendMessageAwaitResponse(UpdatePlayerPremiumStatusRequest(name, "", type), UpdatePlayerPremiumStatusMessage::class.java).success)
    }

    /** A web sign-in of [name] through the sign-in stand-in, which makes him PREMIUM on the platform. */
    suspend fun signIn(name: String) = client.process("mc_$name")

    /**
     * Sends a PLAYER_PREMIUM_STATUS_UPDATED event through the host's ServerManager, with the name
     * and type as `playerName` and `accountType`.
     */
    fun push(name: String, type: String) = serverManager.push("PLAYER_PREMIUM_STATUS_UPDATED", mapOf("playerName" to name, "accountType" to type))

    fun dropConnections() = serverManager.disconnectAll()
}

/**
 * Polls up to 100 times, 100 ms apart, so it waits about 10 seconds plus the checks' own time. It
 * returns on the first true, and an exception thrown by `check` propagates at once.
 */
suspend fun eventually(what: String, check: suspend () -> Boolean) {
    repeat(100) { if (check()) return; delay(100) }
    throw AssertionError("Timed out waiting for: $what")
}

/**
 * A client counts as connected as soon as its `webSocket` is non-null.
 */
suspend fun awaitConnected(pano: Pano) = eventually("connection") { pano.platformManager.webSocket != null }

/**
 * Saves a new profile with a random UUID and returns it, so callers can pass it straight into
 * events.
 */
fun SQLStorage.add(name: String, premium: Boolean) = StoredProfile(UUID.randomUUID(), name, premium).also { save(it) }

/** Collects what a java.util.logging logger logs. */
class LogLines(name: String) : Handler() {
    /**
     * A copy-on-write list, because loggers may publish from other threads while a test reads or
     * clears it.
     */
    val lines = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * The handler is added to the named logger on construction and is never removed.
     */
    init { Logger.getLogger(name).addHandler(this) }
    /**
     * Only the raw message is kept, without formatting parameters.
     */
    override fun publish(record: LogRecord) { lines += record.message }
    override fun flush() {}
    override fun close() {}
    /**
     * Matches on a substring of any captured line.
     */
    fun has(text: String) = lines.any { text in it }
}
