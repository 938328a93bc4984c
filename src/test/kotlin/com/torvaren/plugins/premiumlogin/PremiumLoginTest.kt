/*
 * Runs the premium-login plugin end to end on one shared host. Sign-in codes such as mc_<name> are
 * answered by the host's sign-in service with a Minecraft account of that name, and suffixes such
 * as .noxbox or .nogame produce the matching failures. oauthState asks an init route for an
 * authorization URL and takes out its state, and process posts a code with that state as the
 * callback page would. GameServer speaks the host's WebSocket protocol and matches answers to
 * requests by id. The host starts once for the class with setup finished and the admin logged in,
 * so tests share its users and settings and most call enable() themselves.
 */
package com.torvaren.plugins.premiumlogin

import com.torvaren.platform.host.TestHost
import io.vertx.core.http.HttpMethod.GET
import io.vertx.core.http.HttpMethod.POST
import io.vertx.core.http.HttpMethod.PUT
import io.vertx.core.http.WebSocket
import io.vertx.core.http.WebSocketConnectOptions
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.Tuple
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The state in the authorization URL that the init route for [action] gives this browser. */
suspend fun TestHost.Client.oauthState(action: String): String =
    URLDecoder.decode(Regex("[?&]state=([^&]+)").find(json(GET, "/api/premium-login/microsoft/$action").getString("redirectUrl"))!!.groupValues[1], UTF_8)

/** What the callback page posts after a sign-in with [code], by default with a state this browser was given for [action]. */
suspend fun TestHost.Client.process(code: String, action: String = "login", state: String? = null): JsonObject =
    json(POST, "/api/premium-login/microsoft/process", JsonObject().put("code", code).put("state", state ?: oauthState(action)))

/** Premium login through the host, the sign-in stand-in and the game-server WebSocket. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PremiumLoginTest {
    // One host for the whole class. The admin client made here is logged in once by start().
    private val testHost = TestHost(listOf(PremiumLoginPlugin::class.java.name))
    private val admin = testHost.client()
    // A getter, so the client is looked up only after the host has started.
    private val sql get() = testHost.host.databaseManager.sqlClient

    @BeforeAll
    fun start() = runBlocking<Unit> {
        testHost.start()
        admin.finishSetup()
        admin.login("admin")
    }

    @AfterAll
    fun stop() = runBlocking { testHost.stop() }

    // Saves panel settings through the admin session. Keys left out keep their values, so turning
    // login off alone leaves the client id and redirect URI in place for a later enable().
    private suspend fun configure(values: JsonObject) = admin.json(PUT, "/api/panel/premium-login/config", values)

    private suspend fun enable() = configure(
        JsonObject().put("microsoftLoginEnabled", true).put("microsoftClientId", "client-1").put("microsoftRedirectUri", "http://127.0.0.1/cb")
    )

    // Reads the user row straight from the database and gives null when no user has that name.
    private suspend fun user(name: String) = testHost.host.databaseManager.userDao.getByUsername(name, sql)

    // Reads a player's status through the admin session, so the route answers whether the player
    // exists or not.
    private suspend fun status(name: String) = admin.json(GET, "/api/premium-login/player/$name")

    // A version 3 (MD5, name-based) UUID of the bytes of OfflinePlayer:<name>. The unlink and
    // WebSocket tests compare stored UUIDs against it.
    private fun offlineUuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()

    /** A game server on the host's WebSocket: `call` sends a request and waits for its answer. */
    private inner class GameServer(private val ws: WebSocket) {
        // Ids start at 1 and rise with each call, so calls on one connection never share an id.
        private val ids = AtomicInteger()
        // Each request's deferred waits here under its id until the answer with that id removes
        // and completes it.
        private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()

        // A message whose id is missing or has no waiting entry is dropped. Removing before
        // completing means each answer completes at most one waiter.
        init {
            ws.textMessageHandler { text -> JsonObject(text).let { msg -> msg.getInteger("id")?.let(pending::remove)?.complete(msg) } } // pushes carry no id
        }

        suspend fun call(event: String, data: JsonObject): JsonObject {
            val id = ids.incrementAndGet()
            // The deferred is registered before the write, so even an answer that arrives at once
            // still finds it.
            val answer = CompletableDeferred<JsonObject>().also { pending[id] = it }
            ws.writeTextMessage(JsonObject().put("id", id).put("event", event).put("data", data).encode()).coAwait()
            return answer.await()
        }
    }

    // Each call opens a new connection, authorised as a game server by a Bearer header carrying
    // the host's server secret.
    private suspend fun gameServer() = GameServer(
        testHost.host.vertx.createWebSocketClient().connect(
            WebSocketConnectOptions().setHost("127.0.0.1").setPort(testHost.host.port).setURI("/api/server/ws")
                .addHeader("Authorization", "Bearer ${testHost.host.settings.serverSecret}")
        ).coAwait()
    )

    @Test
    fun `the stored status of a player, or the defaults for an unknown one`() = runBlocking {
        // enable() comes first because process is refused while Microsoft login is off.
        enable()
        testHost.client().process("mc_Jeb")
        val stored = status("Jeb")
        assertEquals(listOf("PREMIUM", "MICROSOFT", true), listOf(stored.getString("accountType"), stored.getString("source"), stored.getBoolean("premiumLinked")))
        assertEquals(user("Jeb")!!.mcUuid, stored.getString("playerUuid"))
        assertTrue(stored.getLong("lastUpdated") > 0)

        val unknown = status("Nobody")
        assertEquals("ok", unknown.getString("result"))
        // An unknown player still gets result ok, with AUTO, an empty source and UUID, 0 for
        // lastUpdated, the asked name and premiumLinked false.
        assertEquals(listOf("AUTO", "", "", 0L, "Nobody", false), listOf(unknown.getString("accountType"), unknown.getString("source"),
            unknown.getString("playerUuid"), unknown.getLong("lastUpdated"), unknown.getString("playerName"), unknown.getBoolean("premiumLinked")))
    }

    @Test
    fun `the public config and the authorization URLs, refused while Microsoft login is off`() = runBlocking {
        val visitor = testHost.client()
        // Only the enabled flag changes here, and enable() below turns login back on with its
        // client id and redirect URI.
        configure(JsonObject().put("microsoftLoginEnabled", false))
        assertEquals(false, visitor.json(GET, "/api/premium-login/config").getBoolean("microsoftLoginEnabled"))
        for (path in listOf("login", "register")) {
            val refused = visitor.call(GET, "/api/premium-login/microsoft/$path")
            assertEquals(400, refused.statusCode())
            assertEquals("MICROSOFT_LOGIN_NOT_ENABLED", refused.bodyAsJsonObject().getString("error"))
        }

        enable()
        assertEquals(true, visitor.json(GET, "/api/premium-login/config").getBoolean("microsoftLoginEnabled"))
        for (action in listOf("login", "register")) {
            val url = visitor.json(GET, "/api/premium-login/microsoft/$action").getString("redirectUrl")
            // The URL carries the client id client-1, and the redirect URI from enable() is
            // percent-encoded in the query.
            assertTrue(url.startsWith("https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize?client_id=client-1&response_type=code"), url)
            assertTrue(url.contains("redirect_uri=http%3A%2F%2F127.0.0.1%2Fcb&scope=XboxLive.signin+offline_access&state="), url)
            // Each request gets a state of its own.
            assertNotEquals(visitor.oauthState(action), visitor.oauthState(action))
        }
        // Linking needs a session.
        assertEquals("NOT_LOGGED_IN", visitor.json(GET, "/api/premium-login/microsoft/link").getString("error"))
        // The admin's session is enough for the link route to give a URL.
        assertTrue(admin.json(GET, "/api/premium-login/microsoft/link").getString("redirectUrl").contains("&state="))
    }

    @Test
    fun `the callback redirects to the callback page with code and state encoded`() = runBlocking {
        // followRedirects(false) keeps the 302 itself visible. The expected Location repeats code
        // and state still percent-encoded, so neither is decoded on the way through.
        val response = admin.web.get(testHost.host.port, "127.0.0.1", "/api/premium-login/microsoft/callback?code=a%26b%3Dc&state=bG9naW4%3D")
            .followRedirects(false).send().coAwait()
        assertEquals(302, response.statusCode())
        assertEquals("/premium-login/callback?code=a%26b%3Dc&state=bG9naW4%3D", response.getHeader("Location"))
        // Without a state the request is refused.
        assertEquals(400, admin.call(GET, "/api/premium-login/microsoft/callback?code=x").statusCode())
    }

    @Test
    fun `a new account, a login by UUID and the chain's failures`() = runBlocking<Unit> {
        enable()
        val browser = testHost.client()
        // A fresh browser with no session. The code creates a user named after the Minecraft
        // account and logs the browser in.
        val created = browser.process("mc_Alex")
        assertEquals(listOf("ok", "login", "Alex"), listOf(created.getString("result"), created.getString("action"), created.getString("mcUsername")))
        assertTrue(created.getString("csrfToken").isNotEmpty())
        val alex = user("Alex")!!
        assertEquals("alex@example.org", alex.email)
        assertTrue(alex.emailVerified)
        // The user's mcUuid is the same UUID that the stored status reports.
        assertEquals(status("Alex").getString("playerUuid"), alex.mcUuid)
        // The session cookie logs the browser in.
        assertEquals("ok", browser.json(GET, "/api/premium-login/microsoft/link").getString("result"))

        // The same account again logs in by its UUID, even after the user was renamed.
        testHost.host.databaseManager.userDao.setUsernameById(alex.id, "AlexRenamed", sql)
        val again = testHost.client().process("mc_Alex")
        assertEquals(listOf("login", "Alex"), listOf(again.getString("action"), again.getString("mcUsername")))
        assertNull(user("Alex"))

        // Each failure comes back as an error message in the JSON body, and process fetches a
        // fresh state for each call.
        assertTrue(browser.process("not-a-code").getString("error").contains("authorization code is invalid"))
        assertEquals("This Microsoft account does not have an Xbox account.", browser.process("mc_Neo.noxbox").getString("error"))
        assertEquals("This Microsoft account does not own Minecraft.", browser.process("mc_Neo.nogame").getString("error"))
        assertNull(user("Neo"))

        // The state is fetched while login is on and then used after it is turned off, so the
        // refusal comes from the process step itself.
        val state = browser.oauthState("login")
        configure(JsonObject().put("microsoftLoginEnabled", false))
        assertEquals("Microsoft login is not enabled.", browser.process("mc_Neo", state = state).getString("error"))
        // Turned back on so the shared host is left with login enabled.
        enable()
    }

    @Test
    fun `linking the account to the logged-in user`() = runBlocking {
        enable()
        val carl = testHost.client().apply { register("Carl") }
        // The link action with the registered user's session writes the Minecraft UUID to that
        // user and creates no user for the Minecraft name.
        val linked = carl.process("mc_Dave", "link")
        assertEquals(listOf("link", "Dave"), listOf(linked.getString("action"), linked.getString("mcUsername")))
        assertEquals(status("Dave").getString("playerUuid"), user("Carl")!!.mcUuid)
        assertNull(user("Dave"))

        val erin = testHost.client().apply { register("Erin") }
        // A second user linking the same Minecraft account is refused and keeps a null mcUuid.
        assertEquals("This Minecraft account is already linked to another user.", erin.process("mc_Dave", "link").getString("error"))
        assertNull(user("Erin")!!.mcUuid)
        val loggedOut = testHost.client().apply { register("Fay") }
        val state = loggedOut.oauthState("link")
        // Removes the pano_token session cookie after the state was issued, so the browser holds a
        // valid state but has no session when it posts the code.
        loggedOut.web.cookieStore().remove(loggedOut.web.cookieStore().get(false, "127.0.0.1", "/").single { it.name() == "pano_token" })
        assertEquals("You must be logged in to link your account.", loggedOut.process("mc_Dave", state = state).getString("error"))
    }

    @Test
    fun `the callback is taken once, from the browser that was given its state`() = runBlocking {
        enable()
        val other = testHost.client()
        // The state belongs to other's cookies. The victim is refused both with that state and
        // with one made by Base64-encoding an action name.
        val state = other.oauthState("login")
        val victim = testHost.client().apply { register("Vic") }
        val refused = "The sign-in request is invalid or has expired."
        assertEquals(refused, victim.process("mc_Mal", state = state).getString("error"))
        assertEquals(refused, victim.process("mc_Mal", state = Base64.getUrlEncoder().encodeToString("link".toByteArray())).getString("error"))
        assertNull(user("Vic")!!.mcUuid)
        assertNull(user("Mal"))
        // The browser that was given the state may use it once. A second use with another code is
        // refused and creates no user.
        assertEquals("login", other.process("mc_Mal", state = state).getString("action"))
        assertEquals(refused, other.process("mc_Ola", state = state).getString("error"))
        assertNull(user("Ola"))
    }

    @Test
    fun `a username conflict renames the old account, whose mail link chooses a new name`() = runBlocking {
        enable()
        // A registered user already holds the name that the sign-in will bring.
        testHost.client().register("Steve")
        val steveId = user("Steve")!!.id
        val browser = testHost.client()
        // The sign-in still answers login: the old account is renamed and a new account takes the
        // name.
        assertEquals("login", browser.process("mc_Steve").getString("action"))

        val old = testHost.host.databaseManager.userDao.getById(steveId, sql)!!
        // The old account's name becomes tmp_ followed by six lowercase hex digits.
        assertTrue(old.username.matches(Regex("tmp_[0-9a-f]{6}")), old.username)
        assertEquals("steve@example.org", user("Steve")!!.email)
        // The account that now holds the name is a new one with a different id.
        assertNotEquals(steveId, user("Steve")!!.id)

        // Mail is written as files in an outbox folder under the data dir. The message to the old
        // account is picked out by its To line.
        val mail = File(testHost.host.settings.dataDir, "outbox").listFiles()!!.map { it.readText() }.single { it.startsWith("To: Steve@example.org\n") }
        assertTrue(mail.contains("Subject: Choose a new username"), mail)
        assertTrue(mail.contains("Hello Steve,"), mail)
        // The token is the query value after set-username in the link, up to a quote, an angle
        // bracket or whitespace.
        val token = Regex("/set-username\\?token=([^\"<\\s]+)").find(mail)!!.groupValues[1]

        suspend fun setUsername(name: String, withToken: String = token) =
            testHost.client().json(POST, "/api/premium-login/set-username", JsonObject().put("token", withToken).put("newUsername", name))
        // Invalid names are refused without spending the token, so the same token still succeeds
        // after them.
        assertEquals("INVALID_TOKEN", setUsername("Steve_old", "forged.token").getString("error"))
        assertEquals("REGISTER_USERNAME_TOO_SHORT", setUsername("ab").getString("error"))
        // "ab" (2 characters) is too short and 17 letters are too long, so accepted lengths lie
        // within 3 to 16.
        assertEquals("REGISTER_USERNAME_TOO_LONG", setUsername("a".repeat(17)).getString("error"))
        assertEquals("REGISTER_INVALID_USERNAME", setUsername("pan-o").getString("error"))
        assertEquals("REGISTER_USERNAME_NOT_AVAILABLE", setUsername("admin").getString("error"))
        assertEquals("ok", setUsername("Steve_old").getString("result"))
        // The renamed account keeps its id.
        assertEquals(steveId, user("Steve_old")!!.id)
        // The token is spent.
        assertEquals("INVALID_TOKEN", setUsername("Steve_new").getString("error"))
    }

    @Test
    fun `unlinking puts the offline UUID back and clears premiumLinked`() = runBlocking {
        enable()
        val browser = testHost.client()
        browser.process("mc_Gwen")
        // Unlinking through the browser's own session restores the offline UUID.
        assertEquals("ok", browser.json(POST, "/api/premium-login/microsoft/unlink").getString("result"))
        assertEquals(offlineUuid("Gwen"), user("Gwen")!!.mcUuid)
        // accountType stays PREMIUM after unlinking; only premiumLinked changes.
        assertEquals(listOf(false, "PREMIUM"), status("Gwen").let { listOf(it.getBoolean("premiumLinked"), it.getString("accountType")) })
        // Without a session the unlink route answers 401.
        assertEquals(401, testHost.client().call(POST, "/api/premium-login/microsoft/unlink").statusCode())

        // The panel does the same for another user; the admin holds every permission.
        testHost.client().process("mc_Hank")
        assertEquals("ok", admin.json(POST, "/api/panel/premium-login/player/Hank/unlink").getString("result"))
        assertEquals(offlineUuid("Hank"), user("Hank")!!.mcUuid)
        assertFalse(status("Hank").getBoolean("premiumLinked"))
        val unknown = admin.call(POST, "/api/panel/premium-login/player/Nobody/unlink")
        assertEquals(404, unknown.statusCode())
        assertEquals("NOT_FOUND", unknown.bodyAsJsonObject().getString("error"))
    }

    @Test
    fun `the licence check refuses the panel status route`() = runBlocking {
        // The admin holds every permission, so this 403 comes from the licence check.
        val refused = admin.call(GET, "/api/panel/premium-login/player/admin")
        assertEquals(403, refused.statusCode())
        assertEquals("LICENSE_REFUSED", refused.bodyAsJsonObject().getString("error"))
    }

    @Test
    fun `the panel settings, the secret behind the password, and the activity log`() = runBlocking {
        // Sets the secret together with debugLogging, both of which the config read below reports.
        assertEquals("ok", configure(JsonObject().put("microsoftClientSecret", "s3cret").put("debugLogging", true)).getString("result"))
        val config = admin.json(GET, "/api/panel/premium-login/config")
        assertEquals(listOf(true, true), listOf(config.getBoolean("hasSecret"), config.getBoolean("debugLogging")))
        // The config reports only whether a secret is set, never the secret itself.
        assertFalse(config.containsKey("microsoftClientSecret"))
        // Keys left out of a save keep their values.
        configure(JsonObject().put("debugLogging", false))
        assertEquals(true, admin.json(GET, "/api/panel/premium-login/config").getBoolean("hasSecret"))
        val log = sql.preparedQuery("SELECT `pluginId`, `content` FROM `pano_panel_activity_log` WHERE `type` = ?")
            .execute(Tuple.of("UPDATED_PREMIUM_LOGIN_SETTINGS")).coAwait()
        // At least two rows, one for each save in this test, on top of any from earlier tests on
        // the shared host.
        assertTrue(log.size() >= 2)
        assertEquals(listOf("premium-login", "admin"), log.first().let { listOf(it.getString("pluginId"), JsonObject(it.getString("content")).getString("username")) })
        // A string where a boolean belongs fails validation with 400.
        assertEquals(400, admin.call(PUT, "/api/panel/premium-login/config", JsonObject().put("debugLogging", "yes")).statusCode())

        val reveal = "/api/panel/premium-login/config/reveal-secret"
        // Revealing needs the caller's password, and "secret" is the admin's here. A wrong
        // password gets 403 and a missing one 400.
        assertEquals("s3cret", admin.json(POST, reveal, JsonObject().put("password", "secret")).getString("microsoftClientSecret"))
        val wrong = admin.call(POST, reveal, JsonObject().put("password", "wrong"))
        assertEquals(403, wrong.statusCode())
        assertEquals("INVALID_PASSWORD", wrong.bodyAsJsonObject().getString("error"))
        assertEquals(400, admin.call(POST, reveal, JsonObject()).statusCode())

        // A panel user who may manage statuses but not the settings is refused the settings.
        val moderator = testHost.client().apply { register("Moderator") }
        // Group id 3 is set by hand, and the perms insert gives the group id and the node in
        // column order.
        sql.query("INSERT INTO `pano_permission_group` (`id`, `name`, `displayName`) VALUES (3, 'mod', 'Mod')").execute().coAwait()
        sql.query("INSERT INTO `pano_permission_group_perms` VALUES (3, 'MANAGE_PREMIUM_STATUS')").execute().coAwait()
        sql.query("UPDATE `pano_user` SET `permissionGroupId` = 3 WHERE `username` = 'Moderator'").execute().coAwait()
        // Each settings route answers 403 NO_PERMISSION. The password body goes to all three, so
        // the reveal route cannot fail validation first.
        for ((method, path) in listOf(GET to "/api/panel/premium-login/config", PUT to "/api/panel/premium-login/config", POST to reveal)) {
            val refused = moderator.call(method, path, JsonObject().put("password", "secret"))
            assertEquals(403 to "NO_PERMISSION", refused.statusCode() to refused.bodyAsJsonObject().getString("error"), path)
        }
        // The secret survived the refused PUT.
        assertEquals(true, admin.json(GET, "/api/panel/premium-login/config").getBoolean("hasSecret"))
    }

    @Test
    fun `game servers read and store statuses over the WebSocket`() = runBlocking {
        val server = gameServer()
        // An unknown player over the WebSocket gets the same defaults as the HTTP status route.
        val unknown = server.call("GET_PLAYER_PREMIUM_STATUS", JsonObject().put("playerName", "Ivy")).getJsonObject("data")
        assertEquals(listOf("Ivy", "", "AUTO", "", 0L), listOf(unknown.getString("playerName"), unknown.getString("playerUuid"),
            unknown.getString("accountType"), unknown.getString("source"), unknown.getLong("lastUpdated")))

        val update = JsonObject().put("playerName", "Ivy").put("playerUuid", offlineUuid("Ivy")).put("accountType", "CRACKED")
        // No source is sent, so the stored source is SERVER.
        assertEquals(true, server.call("UPDATE_PLAYER_PREMIUM_STATUS", update).getJsonObject("data").getBoolean("success"))
        val stored = server.call("GET_PLAYER_PREMIUM_STATUS", JsonObject().put("playerName", "Ivy")).getJsonObject("data")
        assertEquals(listOf(offlineUuid("Ivy"), "CRACKED", "SERVER"), listOf(stored.getString("playerUuid"), stored.getString("accountType"), stored.getString("source")))

        // A blank player name and an unknown account type are each refused with success false and
        // a message, and the stored row stays CRACKED.
        for (bad in listOf(update.copy().put("playerName", " "), update.copy().put("accountType", "GOLD"))) {
            val refused = server.call("UPDATE_PLAYER_PREMIUM_STATUS", bad).getJsonObject("data")
            assertFalse(refused.getBoolean("success"))
            assertTrue(refused.getString("error").isNotBlank())
        }
        assertEquals("CRACKED", status("Ivy").getString("accountType"))

        // A game server's update keeps the row's premiumLinked.
        enable()
        testHost.client().process("mc_Jade")
        // The update sends source FASTLOGIN and a different UUID for a row that the linked sign-in
        // created.
        val jade = JsonObject().put("playerName", "Jade").put("playerUuid", "u-1").put("accountType", "AUTO").put("source", "FASTLOGIN")
        assertTrue(server.call("UPDATE_PLAYER_PREMIUM_STATUS", jade).getJsonObject("data").getBoolean("success"))
        assertEquals(listOf("AUTO", "FASTLOGIN", true), status("Jade").let { listOf(it.getString("accountType"), it.getString("source"), it.getBoolean("premiumLinked")) })
    }
}
