/*
 * Follows the premium-login plugin through one host's lifecycle. After each step it checks the
 * pano_player_premium_status table, a WebSocket event and an HTTP config route. A game-server
 * WebSocket, authorised with the host's server secret, sends the same GET_PLAYER_PREMIUM_STATUS
 * request each time, and the host answers UNKNOWN_EVENT both before setup and after disabling. An
 * activity-log row with the old type is planted before setup so that the migration to schema
 * version 2 can be seen renaming it.
 */
package com.torvaren.plugins.premiumlogin

import com.torvaren.platform.host.TestHost
import io.vertx.core.http.HttpMethod.GET
import io.vertx.core.http.WebSocketConnectOptions
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.Tuple
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.pf4j.PluginState

/** The plugin waits for setup, starts with it, and is disabled and uninstalled. */
class PremiumLoginLifecycleTest {
    @Test
    fun `setup starts the plugin and migrates, disabling unregisters its events, uninstalling drops its table`() = runBlocking {
        val testHost = TestHost(listOf(PremiumLoginPlugin::class.java.name)).start()
        try {
            val sql = testHost.host.databaseManager.sqlClient
            // SHOW TABLES LIKE gives one row if the table exists and none otherwise, so the count
            // is 1 or 0.
            suspend fun tables() = sql.query("SHOW TABLES LIKE 'pano_player_premium_status'").execute().coAwait().size()
            val ws = testHost.host.vertx.createWebSocketClient().connect(
                WebSocketConnectOptions().setHost("127.0.0.1").setPort(testHost.host.port).setURI("/api/server/ws")
                    .addHeader("Authorization", "Bearer ${testHost.host.settings.serverSecret}")
            ).coAwait()
            // answer is a var so that each event() call can swap in a fresh deferred. The handler
            // reads the variable on each message, so only one request may be in flight at a time.
            var answer = CompletableDeferred<JsonObject>()
            ws.textMessageHandler { answer.complete(JsonObject(it)) }
            suspend fun event(): JsonObject {
                answer = CompletableDeferred()
                ws.writeTextMessage(JsonObject().put("id", 1).put("event", "GET_PLAYER_PREMIUM_STATUS").put("data", JsonObject().put("playerName", "Kim")).encode())
                return answer.await()
            }

            // Before setup the plugin is started but waits: no table, no events.
            val plugin = testHost.host.plugins.getValue("premium-login")
            assertEquals(PluginState.STARTED, plugin.pluginState)
            assertEquals(0, tables())
            assertEquals("UNKNOWN_EVENT", event().getString("error"))
            // The old type UPDATED_PREMIUMIN_SETTINGS is written here so that the migration run by
            // setup can be checked to rename it.
            sql.preparedQuery("INSERT INTO `pano_panel_activity_log` (`userId`, `type`, `pluginId`, `content`, `date`) VALUES (1, ?, 'premium-login', '{}', 0)")
                .execute(Tuple.of("UPDATED_PREMIUMIN_SETTINGS")).coAwait()

            // Finishing setup starts it: table, events, the 1-to-2 migration.
            val client = testHost.client()
            client.finishSetup()
            assertEquals(1, tables())
            // AUTO is the default account type for a player with no stored row.
            assertEquals("AUTO", event().getJsonObject("data").getString("accountType"))
            val types = sql.query("SELECT `type` FROM `pano_panel_activity_log`").execute().coAwait().map { it.getString("type") }
            // The planted row is the only one left, renamed, so setup added no other log row.
            assertEquals(listOf("UPDATED_PREMIUM_LOGIN_SETTINGS"), types)
            val version = sql.query("SELECT `version` FROM `pano_plugin_schema` WHERE `pluginId` = 'premium-login'").execute().coAwait()
            assertEquals(2, version.first().getInteger("version"))
            assertEquals(false, client.json(GET, "/api/premium-login/config").getBoolean("microsoftLoginEnabled"))

            // Disabling removes the event handler and the HTTP routes but keeps the table. Only
            // uninstalling drops it.
            testHost.host.disablePlugin("premium-login")
            assertEquals("UNKNOWN_EVENT", event().getString("error"))
            assertEquals(404, client.call(GET, "/api/premium-login/config").statusCode())
            assertEquals(1, tables())

            testHost.host.uninstallPlugin("premium-login")
            assertEquals(0, tables())
        } finally {
            testHost.stop()
        }
    }
}
