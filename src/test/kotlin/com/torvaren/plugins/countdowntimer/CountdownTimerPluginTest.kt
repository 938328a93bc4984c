/*
 * Tests the countdown-timer plugin through a TestHost whose start is refused at the licence check,
 * leaving the plugin FAILED and its routes unmounted. The tests run in order, so the refused start
 * is checked before any other test calls licensed(). licensed() registers the config manager,
 * creates the uploads folder and asks the host to enable and mount the plugin. Later tests share
 * that one started plugin, its config.json and its uploads folder, and each one saves the config
 * state it needs first. Requests come from the admin, a guest client and a moderator whose group
 * holds only MANAGE_POSTS. The activity log table and files on disk are read to check side
 * effects.
 */
package com.torvaren.plugins.countdowntimer

import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.host.TestHost
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import io.vertx.core.buffer.Buffer
import io.vertx.core.http.HttpMethod
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.HttpResponse
import io.vertx.ext.web.multipart.MultipartForm
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.Tuple
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.pf4j.PluginState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * The licence stand-in refuses, so the host leaves the plugin unstarted (the first test). The other tests begin
 * behind the licence check: the test does what the rest of onStart does after a licensed check, then
 * the host enables and mounts the plugin.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CountdownTimerPluginTest {
    /**
     * The host is created inside start, within the stderr capture, so it is lateinit rather than
     * built with the instance.
     */
    private lateinit var testHost: TestHost
    /**
     * This holds what the host wrote to System.err while starting, which is where the refusal
     * message is looked for.
     */
    private lateinit var startLog: String
    private lateinit var plugin: CountdownTimerPlugin
    private lateinit var admin: TestHost.Client
    private lateinit var moderator: TestHost.Client
    private val prefix get() = testHost.host.settings.tablePrefix
    private val sql get() = testHost.host.databaseManager.sqlClient

    /**
     * The manager is looked up from the plugin's bean context at each use, so it resolves only
     * after licensed has registered it. The cast matches the CountdownTimerConfig type it was
     * registered with.
     */
    @Suppress("UNCHECKED_CAST")
    private val configManager get() = plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CountdownTimerConfig>

    @BeforeAll
    fun start() = runBlocking {
        // System.err is redirected to a buffer only while the host starts. The finally block
        // restores it even if start throws, so later output is not swallowed.
        val log = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(log, true))
        try {
            testHost = TestHost(listOf(CountdownTimerPlugin::class.java.name)).start()
        } finally {
            System.setErr(stderr)
        }
        startLog = log.toString()
        // getValue throws if no plugin is registered under this id.
        plugin = testHost.host.plugins.getValue("countdown-timer") as CountdownTimerPlugin

        // The admin's client is created only after the host has started.
        admin = testHost.client().apply { finishSetup(); login("admin") }
        // Panel access through another permission node, but not MANAGE_COUNTDOWN_TIMER.
        moderator = testHost.client().apply { register("moderator") }
        // The group is inserted with a fixed id so that the next two statements can refer to it.
        // Its only node is MANAGE_POSTS.
        sql.preparedQuery("INSERT INTO `${prefix}permission_group` (`id`, `name`, `displayName`) VALUES (?, ?, ?)")
            .execute(Tuple.of(3L, "moderator", "Moderator")).coAwait()
        sql.preparedQuery("INSERT INTO `${prefix}permission_group_perms` (`permissionGroupId`, `permission`) VALUES (?, ?)")
            .execute(Tuple.of(3L, "MANAGE_POSTS")).coAwait()
        sql.preparedQuery("UPDATE `${prefix}user` SET `permissionGroupId` = ? WHERE `username` = ?")
            .execute(Tuple.of(3L, "moderator")).coAwait()
        // Unit makes runBlocking, and so start, return nothing instead of the last RowSet, since
        // JUnit lifecycle methods must return void.
        Unit
    }

    @AfterAll
    fun stop() = runBlocking { testHost.stop() }

    /** Past the licence check: what onStart does after it, then the host's enable and mount. */
    private suspend fun licensed() {
        // Once the plugin is STARTED this returns at once, so every test may call it.
        if (plugin.pluginState == PluginState.STARTED) return
        // The manager is registered under its class name before the host enables the plugin,
        // together with the uploads folder, mirroring what a licensed start provides.
        plugin.pluginBeanContext.beanFactory.registerSingleton(
            PluginConfigManager::class.java.name, PluginConfigManager(plugin, CountdownTimerConfig::class.java)
        )
        plugin.uploadsDir.mkdirs()
        testHost.host.enableStarted(plugin)
    }

    private suspend fun TestHost.Client.upload(form: MultipartForm): HttpResponse<Buffer> =
        web.request(HttpMethod.POST, testHost.host.port, "127.0.0.1", "/api/panel/countdown-timer/background").sendMultipartForm(form).coAwait()

    private fun image(vararg files: Pair<String, String>) = MultipartForm.create().apply {
        // Every file goes under the form field "file", and its content is the text "bytes of
        // <name>", so a stored upload can be read back and compared.
        files.forEach { (name, type) -> binaryFileUpload("file", name, Buffer.buffer("bytes of $name"), type) }
    }

    private suspend fun activityLog(): List<JsonObject> =
        sql.query("SELECT `userId`, `type`, `pluginId`, `content` FROM `${prefix}panel_activity_log` ORDER BY `id`").execute().coAwait()
            .map { it.toJson() }

    /** A file beside the uploads folder, configured as the background by a name that leads out of it. */
    private fun outside() = File(plugin.pluginDataFolder, "keep.txt").apply { writeText("keep") }
        .also { configManager.saveConfig(JsonObject().put("backgroundImage", "../keep.txt")) }

    /** The uploads folder holding only this file, configured as the background. */
    private fun background(name: String, bytes: String = "image $name"): File {
        // listFiles returns null when the folder is missing, so the call is skipped. Otherwise
        // every file is deleted so only the new one remains.
        plugin.uploadsDir.listFiles()?.forEach { it.delete() }
        configManager.saveConfig(JsonObject().put("backgroundImage", name))
        return File(plugin.uploadsDir, name).apply { writeText(bytes) }
    }

    @Test
    @Order(1)
    fun `start - the licence refusal leaves the plugin unstarted and unmounted`() = runBlocking {
        // The refused licence check leaves the plugin FAILED, and nothing after the check ran.
        assertEquals(PluginState.FAILED, plugin.pluginState)
        assertTrue(startLog.contains("Plugin countdown-timer did not start: Licence refused (403)"), startLog)
        assertFalse(startLog.contains("Enabled Countdown Timer Plugin"), startLog)
        // Nothing after the check ran: no config manager, no uploads folder.
        assertTrue(plugin.pluginBeanContext.getBeansOfType(PluginConfigManager::class.java).isEmpty())
        assertFalse(plugin.uploadsDir.exists())
        // Every public and panel route answers 404 because nothing was mounted.
        for ((method, path) in listOf(
            HttpMethod.GET to "/api/countdown-timer/config",
            HttpMethod.GET to "/api/countdown-timer/background/bg.png",
            HttpMethod.GET to "/api/panel/countdown-timer/config",
            HttpMethod.PUT to "/api/panel/countdown-timer/config",
            HttpMethod.DELETE to "/api/panel/countdown-timer/background",
        )) assertEquals(404, admin.call(method, path).statusCode(), "$method $path")
        // The start path still refuses when asked again.
        testHost.host.startPlugin(plugin)
        assertEquals(PluginState.FAILED, plugin.pluginState)
    }

    @Test
    fun `public config - a finished timer that hides is saved disabled`() = runBlocking {
        licensed()
        // One hour in milliseconds.
        val hour = 3_600_000L
        // endDate is an hour ahead, so the timer is running and stays enabled. displayMode was
        // never set and is answered as COVER.
        configManager.saveConfig(JsonObject().put("enabled", true).put("endDate", System.currentTimeMillis() + hour).put("title", "Season 2").put("actions", JsonArray().add("HIDE")))
        val running = admin.json(HttpMethod.GET, "/api/countdown-timer/config")
        assertEquals("ok", running.getString("result"))
        assertEquals(true, running.getBoolean("enabled"))
        assertEquals("Season 2", running.getString("title"))
        assertEquals("COVER", running.getString("displayMode"))

        // endDate 0 is never finished.
        configManager.saveConfig(JsonObject().put("endDate", 0))
        assertEquals(true, testHost.client().json(HttpMethod.GET, "/api/countdown-timer/config").getBoolean("enabled"))

        // Passed, without HIDE: stays enabled.
        configManager.saveConfig(JsonObject().put("endDate", System.currentTimeMillis() - hour).put("actions", JsonArray()))
        assertEquals(true, testHost.client().json(HttpMethod.GET, "/api/countdown-timer/config").getBoolean("enabled"))

        // Passed, with HIDE: answered and stored disabled.
        configManager.saveConfig(JsonObject().put("actions", JsonArray().add("HIDE")))
        val finished = testHost.client().json(HttpMethod.GET, "/api/countdown-timer/config")
        assertEquals(false, finished.getBoolean("enabled"))
        assertEquals(listOf("HIDE"), finished.getJsonArray("actions").list)
        // The finished timer is switched off both in the loaded config and in config.json on disk.
        assertFalse(configManager.config.enabled)
        assertFalse(JsonObject(File(plugin.pluginDataFolder, "config.json").readText()).getBoolean("enabled"))
    }

    @Test
    fun `public background - the configured file with its type, 404 otherwise`() = runBlocking {
        licensed()
        // Only bg-1.png is in the folder, and it is the configured background.
        background("bg-1.png", "png bytes")
        val response = testHost.client().call(HttpMethod.GET, "/api/countdown-timer/background/bg-1.png")
        assertEquals(200, response.statusCode())
        assertEquals("image/png", response.getHeader("Content-Type"))
        assertEquals("png bytes", response.bodyAsString())
        // A served background carries this Cache-Control header.
        assertEquals("public, max-age=604800, immutable", response.getHeader("Cache-Control"))

        // Configuring bg-2.webp clears the folder, so bg-1.png is written back afterwards as a
        // file that is not configured.
        background("bg-2.webp")
        File(plugin.uploadsDir, "bg-1.png").writeText("png bytes")
        assertEquals("image/webp", testHost.client().call(HttpMethod.GET, "/api/countdown-timer/background/bg-2.webp").getHeader("Content-Type"))
        // A file in the uploads folder that is not the configured one.
        assertEquals(404, testHost.client().call(HttpMethod.GET, "/api/countdown-timer/background/bg-1.png").statusCode())
        // The configured file gone from disk.
        File(plugin.uploadsDir, "bg-2.webp").delete()
        assertEquals(404, testHost.client().call(HttpMethod.GET, "/api/countdown-timer/background/bg-2.webp").statusCode())
        // The configured name leads out of the uploads folder.
        outside()
        // %2F is an encoded slash, so the request names the configured "../keep.txt" exactly.
        assertEquals(404, testHost.client().call(HttpMethod.GET, "/api/countdown-timer/background/..%2Fkeep.txt").statusCode())
    }

    @Test
    fun `panel config - the stored config, unchanged`() = runBlocking {
        licensed()
        // endDate 1000 lies in the past and actions include HIDE, the case in which the public
        // route switches the timer off.
        configManager.saveConfig(JsonObject().put("enabled", true).put("endDate", 1000L).put("message", "Soon").put("countdownStyle", "BOXED").put("actions", JsonArray().add("HIDE")))
        val answer = admin.json(HttpMethod.GET, "/api/panel/countdown-timer/config")
        assertEquals("ok", answer.getString("result"))
        assertEquals("Soon", answer.getString("message"))
        assertEquals("BOXED", answer.getString("countdownStyle"))
        assertEquals(1000L, answer.getLong("endDate"))
        // A finished timer is answered as stored and stays enabled.
        assertEquals(true, answer.getBoolean("enabled"))
        assertTrue(configManager.config.enabled)
        // Not logged in.
        assertEquals("NOT_LOGGED_IN", testHost.client().json(HttpMethod.GET, "/api/panel/countdown-timer/config").getString("error"))
    }

    @Test
    fun `panel update - the licence guard refuses it`() = runBlocking {
        licensed()
        configManager.saveConfig(JsonObject().put("title", "Before"))
        // The log size is taken first so a refused update can be shown to add no entry.
        val logged = activityLog().size
        // The licence guard refuses with 403 LICENSE_REFUSED, leaving the title unchanged and
        // writing nothing to the log.
        val refused = admin.call(HttpMethod.PUT, "/api/panel/countdown-timer/config", JsonObject().put("title", "After").put("enabled", true))
        assertEquals(403, refused.statusCode())
        assertEquals("LICENSE_REFUSED", refused.bodyAsJsonObject().getString("error"))
        assertEquals("Before", configManager.config.title)
        assertEquals(logged, activityLog().size)
        // A body the schema refuses answers 400 before the guard.
        val invalid = admin.call(HttpMethod.PUT, "/api/panel/countdown-timer/config", JsonObject().put("enabled", "yes"))
        assertEquals(400, invalid.statusCode())
        assertEquals("Before", configManager.config.title)
    }

    @Test
    fun `panel upload - one image up to 5 MB becomes the background`() = runBlocking {
        licensed()
        // The old background is the only file before the upload, so its removal can be checked.
        val old = background("bg-old.gif")
        val logged = activityLog().size

        val png = admin.upload(image("first.png" to "image/png"))
        assertEquals(200, png.statusCode(), png.bodyAsString())
        val pngName = png.bodyAsJsonObject().getString("backgroundImage")
        // The stored name is "bg-", digits and the extension taken from the type, not the client's
        // file name.
        assertTrue(pngName.matches(Regex("bg-\\d+\\.png")), pngName)
        assertEquals(pngName, configManager.config.backgroundImage)
        assertEquals("bytes of first.png", File(plugin.uploadsDir, pngName).readText())
        assertFalse(old.exists())
        // A successful upload adds exactly one log entry, with the plugin id and the admin's
        // username in its content.
        val entry = activityLog().drop(logged).single()
        assertEquals("UPDATED_COUNTDOWN_TIMER_CONFIG", entry.getString("type"))
        assertEquals("countdown-timer", entry.getString("pluginId"))
        assertEquals("admin", JsonObject(entry.getString("content")).getString("username"))

        val jpeg = admin.upload(image("second.jpeg" to "image/jpeg")).bodyAsJsonObject().getString("backgroundImage")
        // An image/jpeg upload is stored with a .jpg extension, and the previous png is removed.
        assertTrue(jpeg.endsWith(".jpg"), jpeg)
        assertFalse(File(plugin.uploadsDir, pngName).exists())
        assertArrayEquals(arrayOf(jpeg), plugin.uploadsDir.list())
        val served = testHost.client().call(HttpMethod.GET, "/api/countdown-timer/background/$jpeg")
        assertEquals("image/jpeg", served.getHeader("Content-Type"))

        // No file, two files, another type, over 5 MB: BadRequest, the background kept.
        val big = MultipartForm.create().binaryFileUpload("file", "big.png", Buffer.buffer(ByteArray(5 * 1024 * 1024 + 1)), "image/png")
        for (form in listOf(
            MultipartForm.create().attribute("name", "value"),
            image("a.png" to "image/png", "b.png" to "image/png"),
            image("notes.txt" to "text/plain"),
            big,
        )) {
            // Each of these forms is refused with 400, and neither the configured background nor
            // the folder changes.
            val answer = admin.upload(form)
            assertEquals(400, answer.statusCode(), answer.bodyAsString())
            assertEquals("BAD_REQUEST", answer.bodyAsJsonObject().getString("error"))
        }
        assertEquals(jpeg, configManager.config.backgroundImage)
        assertArrayEquals(arrayOf(jpeg), plugin.uploadsDir.list())
        // Only the two accepted uploads were logged.
        assertEquals(logged + 2, activityLog().size)

        // The old name leads out of the uploads folder: the file there is kept.
        val kept = outside()
        // Replacing a background whose stored name points outside the uploads folder still
        // succeeds, and that outside file is left in place.
        assertEquals(200, admin.upload(image("third.png" to "image/png")).statusCode())
        assertTrue(kept.exists())
    }

    @Test
    fun `panel delete - the file removed and the config cleared`() = runBlocking {
        licensed()
        val file = background("bg-3.png")
        val logged = activityLog().size
        // Deleting removes the file, clears backgroundImage to an empty string, stops serving the
        // file and logs one entry.
        assertEquals("ok", admin.json(HttpMethod.DELETE, "/api/panel/countdown-timer/background").getString("result"))
        assertFalse(file.exists())
        assertEquals("", configManager.config.backgroundImage)
        assertEquals(404, testHost.client().call(HttpMethod.GET, "/api/countdown-timer/background/bg-3.png").statusCode())
        assertEquals("UPDATED_COUNTDOWN_TIMER_CONFIG", activityLog().drop(logged).single().getString("type"))
        // Nothing to delete: still cleared and answered ok.
        assertEquals("ok", admin.json(HttpMethod.DELETE, "/api/panel/countdown-timer/background").getString("result"))
        // With nothing configured, a delete still answers ok and leaves the name empty.
        assertEquals("", configManager.config.backgroundImage)
        // The stored name leads out of the uploads folder: the file there is kept, the config cleared.
        val kept = outside()
        assertEquals("ok", admin.json(HttpMethod.DELETE, "/api/panel/countdown-timer/background").getString("result"))
        // The outside file survives while the config is cleared.
        assertTrue(kept.exists())
        assertEquals("", configManager.config.backgroundImage)
    }

    @Test
    fun `every panel route refuses a user without the countdown permission`() = runBlocking {
        licensed()
        val file = background("bg-4.png")
        // config.json is read beforehand, so the file can be compared unchanged at the end.
        val before = File(plugin.pluginDataFolder, "config.json").readText()
        // The GET, the upload and the DELETE all answer NO_PERMISSION to the moderator.
        assertEquals("NO_PERMISSION", moderator.json(HttpMethod.GET, "/api/panel/countdown-timer/config").getString("error"))
        assertEquals("NO_PERMISSION", moderator.upload(image("m.png" to "image/png")).bodyAsJsonObject().getString("error"))
        assertEquals("NO_PERMISSION", moderator.json(HttpMethod.DELETE, "/api/panel/countdown-timer/background").getString("error"))
        // The licence guard runs first on the update.
        val update = moderator.call(HttpMethod.PUT, "/api/panel/countdown-timer/config", JsonObject().put("title", "Mine"))
        // The update is refused by the licence guard before any permission check, so the moderator
        // sees LICENSE_REFUSED.
        assertEquals("LICENSE_REFUSED", update.bodyAsJsonObject().getString("error"))
        // The refused requests left the background file, config.json and the folder's contents
        // untouched.
        assertTrue(file.exists())
        assertEquals(before, File(plugin.pluginDataFolder, "config.json").readText())
        assertArrayEquals(arrayOf("bg-4.png"), plugin.uploadsDir.list())
    }
}
