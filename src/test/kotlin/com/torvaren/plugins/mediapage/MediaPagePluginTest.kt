/*
 * Drives the media-page plugin on one shared TestHost. The tests write rows straight into the
 * pano_media_* tables and files straight into the plugin's uploads and thumbnails folders, then
 * call the public and panel HTTP routes and check both the database and the disk. The host starts
 * once for the class with setup finished and an admin session, and each test begins with empty
 * media tables and empty folders. The last test builds its own host to follow the plugin from
 * before setup through restart and uninstall.
 */
package com.torvaren.plugins.mediapage

import com.torvaren.platform.host.TestHost
import io.vertx.core.http.HttpMethod
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.Row
import io.vertx.sqlclient.Tuple
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.pf4j.PluginState
import java.io.File

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MediaPagePluginTest {
    private val testHost = TestHost(listOf(MediaPagePlugin::class.java.name))
    /**
     * The getter delays the lookup to each use, after start() has run. getValue throws if no
     * plugin has the id media-page.
     */
    private val plugin get() = testHost.host.plugins.getValue("media-page") as MediaPagePlugin
    private lateinit var admin: TestHost.Client

    /**
     * Setup must be finished before the plugin creates its tables and folders, as the last test
     * shows. The admin login gives the panel routes a session.
     */
    @BeforeAll
    fun start() = runBlocking {
        testHost.start()
        admin = testHost.client()
        admin.finishSetup()
        admin.login("admin")
        // Ends the lambda with Unit so that the lifecycle method returns nothing rather than the
        // result of login.
        Unit
    }

    @AfterAll
    fun stop() = runBlocking { testHost.stop() }

    @BeforeEach
    fun clean() = runBlocking {
        // Removes the rows but keeps the tables, so auto-increment ids keep rising across tests.
        // Tests only use the ids that insert hands back.
        listOf("media_page", "media_category", "media_item").forEach { sql("DELETE FROM `pano_$it`") }
        // listFiles gives null for a missing folder, and the safe call then deletes nothing. Only
        // files directly inside each folder are removed.
        listOf(plugin.uploadsDir, plugin.thumbnailsDir).forEach { dir -> dir.listFiles()?.forEach { it.delete() } }
    }

    /**
     * Tuple.from takes the vararg array as a list, so a query with no parameters sends an empty
     * tuple.
     */
    private suspend fun sql(query: String, vararg params: Any?): List<Row> =
        testHost.host.databaseManager.sqlClient.preparedQuery(query).execute(Tuple.from(params.toList())).coAwait().toList()

    /**
     * Returns the id that MySQL gave the new row, read from the LAST_INSERTED_ID property. This
     * lets a page id chain into addCategory and a category id into addItem.
     */
    private suspend fun insert(query: String, vararg params: Any?): Long =
        testHost.host.databaseManager.sqlClient.preparedQuery(query).execute(Tuple.from(params.toList())).coAwait()
            .property(MySQLClient.LAST_INSERTED_ID)

    /**
     * The slug is the lowercased title, so "FirstNew" is stored as firstnew. createdAt and
     * updatedAt are both 0, so pages added here differ only in title, active and sortOrder.
     */
    private suspend fun addPage(title: String, active: Boolean = true, sortOrder: Int = 0): Long =
        insert("INSERT INTO `pano_media_page` (`title`, `slug`, `description`, `active`, `registerToThemeNav`, `sortOrder`, `createdAt`, `updatedAt`) VALUES (?, ?, '', ?, 1, ?, 0, 0)",
            title, title.lowercase(), active, sortOrder)

    private suspend fun addCategory(pageId: Long, title: String): Long =
        insert("INSERT INTO `pano_media_category` (`pageId`, `title`, `description`, `sortOrder`, `createdAt`) VALUES (?, ?, '', 0, 0)", pageId, title)

    /** An item with its file in uploads and its thumbnail in thumbnails; gives both files. */
    private suspend fun addItem(categoryId: Long, name: String): List<File> {
        // Each file's content is its own name, and the row stores only the bare file names,
        // relative to the two folders.
        val file = File(plugin.uploadsDir, "$name.png").apply { writeText(name) }
        val thumbnail = File(plugin.thumbnailsDir, "$name-thumb.jpg").apply { writeText(name) }
        insert("INSERT INTO `pano_media_item` (`categoryId`, `description`, `filePath`, `thumbnailPath`, `createdAt`) VALUES (?, '', ?, ?, 0)", categoryId, file.name, thumbnail.name)
        return listOf(file, thumbnail)
    }

    /**
     * where is pasted into the SQL text as it stands, and its ? markers are bound from params. The
     * default 1 matches every row and gives the table's full count.
     */
    private suspend fun count(table: String, where: String = "1", vararg params: Any?): Long =
        sql("SELECT COUNT(*) FROM `pano_$table` WHERE $where", *params)[0].getLong(0)

    @Test
    fun `the public list gives the active pages in their sort order`() = runBlocking {
        // Insertion order matters here. FirstOld is added before FirstNew with the same sortOrder
        // 1, so the expected list checks the tie-break as well as the ascending sort and the
        // filter on active.
        addPage("Second", sortOrder = 2)
        addPage("FirstOld", sortOrder = 1)
        addPage("Hidden", active = false, sortOrder = 0)
        addPage("FirstNew", sortOrder = 1)

        val answer = testHost.client().json(HttpMethod.GET, "/api/media-pages")
        val pages = answer.getJsonArray("mediaPages").map { it as JsonObject }
        // Equal sort orders: the newer page first. The inactive page is left out.
        assertEquals(listOf("FirstNew", "FirstOld", "Second"), pages.map { it.getString("title") })
        assertEquals("firstnew", pages[0].getString("slug"))
    }

    @Test
    fun `a media file is served from uploads, else thumbnails, and never from outside them`() = runBlocking {
        // The same name both.webm in both folders shows which folder is tried first. secret.txt
        // sits in the plugin's data folder, which the ..%2F requests below try to reach.
        File(plugin.uploadsDir, "photo.png").writeText("upload")
        File(plugin.thumbnailsDir, "photo-thumb.jpg").writeText("thumb")
        File(plugin.uploadsDir, "both.webm").writeText("from uploads")
        File(plugin.thumbnailsDir, "both.webm").writeText("from thumbnails")
        File(plugin.pluginDataFolder, "secret.txt").writeText("secret")
        val client = testHost.client()

        val photo = client.call(HttpMethod.GET, "/api/media/file/photo.png")
        assertEquals(200, photo.statusCode())
        assertEquals("upload", photo.bodyAsString())
        assertEquals("image/png", photo.getHeader("Content-Type"))
        // 604800 seconds is 7 days.
        assertEquals("public, max-age=604800, immutable", photo.getHeader("Cache-Control"))

        val thumb = client.call(HttpMethod.GET, "/api/media/file/photo-thumb.jpg")
        assertEquals("thumb", thumb.bodyAsString())
        assertEquals("image/jpeg", thumb.getHeader("Content-Type"))

        assertEquals("from uploads", client.call(HttpMethod.GET, "/api/media/file/both.webm").bodyAsString())
        assertEquals(404, client.call(HttpMethod.GET, "/api/media/file/missing.png").statusCode())
        // %2F keeps the slash inside one path segment, so the route sees ../secret.txt as a file
        // name. The answer is 403 even though that file exists.
        assertEquals(403, client.call(HttpMethod.GET, "/api/media/file/..%2Fsecret.txt").statusCode())
        // The folder itself is not a file to serve.
        assertEquals(403, client.call(HttpMethod.GET, "/api/media/file/..%2Fuploads").statusCode())
    }

    @Test
    fun `adding a page is refused by the licence check`() = runBlocking {
        // The body is otherwise complete and has two categories, so its refusal comes from the
        // licence check and not from bad input.
        val body = JsonObject().put("title", "Gallery").put("slug", "gallery").put("active", true).put("registerToThemeNav", true)
            .put("categories", JsonArray().add(JsonObject().put("title", "Shots")).add(JsonObject().put("title", "Clips")))

        val refused = admin.call(HttpMethod.POST, "/api/panel/media-pages", body)
        assertEquals(403, refused.statusCode())
        assertEquals("LICENSE_REFUSED", refused.bodyAsJsonObject().getString("error"))
        // A body without its required title fails validation first.
        assertEquals(400, admin.call(HttpMethod.POST, "/api/panel/media-pages", body.copy().apply { remove("title") }).statusCode())

        // Neither the refused request nor the invalid one left a page or a category behind.
        assertEquals(0, count("media_page"))
        assertEquals(0, count("media_category"))
    }

    @Test
    fun `deleting a page removes its categories, items and files and logs its title`() = runBlocking {
        val pageId = addPage("Screenshots")
        // The page gets two categories with one item each. A second page's item must survive,
        // which checks that the delete reaches only its own page's rows and files.
        val files = addItem(addCategory(pageId, "Spawn"), "spawn1") + addItem(addCategory(pageId, "Nether"), "nether1")
        val otherCategory = addCategory(addPage("Videos"), "Trailers")
        val otherFiles = addItem(otherCategory, "trailer")

        assertEquals("ok", admin.json(HttpMethod.DELETE, "/api/panel/media-pages/$pageId").getString("result"))

        assertEquals(0, count("media_page", "`id` = ?", pageId))
        assertEquals(0, count("media_category", "`pageId` = ?", pageId))
        // The only item left is the one under the other page.
        assertEquals(1, count("media_item"))
        assertTrue(files.none { it.exists() })
        assertTrue(otherFiles.all { it.exists() })

        // The newest log row by id is taken to be the one the delete wrote.
        val log = sql("SELECT `type`, `pluginId`, `content` FROM `pano_panel_activity_log` ORDER BY `id` DESC LIMIT 1")[0]
        assertEquals("DELETED_MEDIA_PAGE", log.getString("type"))
        assertEquals("media-page", log.getString("pluginId"))
        assertEquals(JsonObject().put("title", "Screenshots").put("username", "admin"), JsonObject(log.getString("content")))

        // A second delete of the same id finds nothing to remove.
        assertEquals("NOT_FOUND", admin.json(HttpMethod.DELETE, "/api/panel/media-pages/$pageId").getString("error"))
    }

    @Test
    fun `deleting a category removes its items and files`() = runBlocking {
        val pageId = addPage("Builds")
        val categoryId = addCategory(pageId, "Castles")
        val files = addItem(categoryId, "castle1") + addItem(categoryId, "castle2")
        val keptFiles = addItem(addCategory(pageId, "Towns"), "town1")

        // Only the category's own items and files go. Its sibling category and the page above it
        // stay.
        assertEquals("ok", admin.json(HttpMethod.DELETE, "/api/panel/media-categories/$categoryId").getString("result"))

        assertEquals(0, count("media_category", "`id` = ?", categoryId))
        assertEquals(0, count("media_item", "`categoryId` = ?", categoryId))
        assertEquals(1, count("media_item"))
        assertTrue(files.none { it.exists() })
        assertTrue(keptFiles.all { it.exists() })
        assertEquals(1, count("media_page"))

        assertEquals("NOT_FOUND", admin.json(HttpMethod.DELETE, "/api/panel/media-categories/$categoryId").getString("error"))
    }

    @Test
    fun `panel routes refuse users without the media page permission`() = runBlocking {
        val pageId = addPage("Art")
        val categoryId = addCategory(pageId, "Pixel")
        val files = addItem(categoryId, "pixel")
        val body = JsonObject().put("title", "New").put("slug", "new").put("active", true).put("registerToThemeNav", true)

        // A panel user whose group holds another permission node.
        val groupId = insert("INSERT INTO `pano_permission_group` (`name`, `displayName`) VALUES ('editor', 'Editor')")
        sql("INSERT INTO `pano_permission_group_perms` (`permissionGroupId`, `permission`) VALUES (?, 'MANAGE_PLAYERS')", groupId)
        // register leaves the client logged in as a new user, and the direct UPDATE on pano_user
        // then moves that user into the group.
        val editor = testHost.client().apply { register("editor") }
        sql("UPDATE `pano_user` SET `permissionGroupId` = ? WHERE `username` = 'editor'", groupId)
        val player = testHost.client().apply { register("player") }
        val anonymous = testHost.client()

        // Each client tries both delete routes. Logged-in users without the node get
        // NO_PERMISSION, and the client with no session gets NOT_LOGGED_IN.
        for ((client, error) in listOf(editor to "NO_PERMISSION", player to "NO_PERMISSION", anonymous to "NOT_LOGGED_IN")) {
            assertEquals(error, client.json(HttpMethod.DELETE, "/api/panel/media-pages/$pageId").getString("error"))
            assertEquals(error, client.json(HttpMethod.DELETE, "/api/panel/media-categories/$categoryId").getString("error"))
        }
        // The licence check comes before the permission check in the add route.
        assertEquals("LICENSE_REFUSED", editor.json(HttpMethod.POST, "/api/panel/media-pages", body).getString("error"))
        // The user with no panel group is turned away before the licence check, while the editor,
        // a panel user, reaches it.
        assertEquals("NO_PERMISSION", player.json(HttpMethod.POST, "/api/panel/media-pages", body).getString("error"))
        // The category count and the files show that none of the refused deletes took effect.
        assertEquals(1, count("media_category"))
        assertTrue(files.all { it.exists() })

        // With the node, the same user may delete.
        sql("INSERT INTO `pano_permission_group_perms` (`permissionGroupId`, `permission`) VALUES (?, 'MANAGE_MEDIA_PAGE')", groupId)
        // No new login happens, so the permission row added just above applies on the very next
        // request.
        assertEquals("ok", editor.json(HttpMethod.DELETE, "/api/panel/media-categories/$categoryId").getString("result"))
    }

    @Test
    fun `the plugin waits for setup, starts when it finishes and drops its tables on uninstall`() = runBlocking {
        // A separate host, so that setup is not yet finished and the shared host's state is left
        // alone.
        val own = TestHost(listOf(MediaPagePlugin::class.java.name)).start()
        try {
            val ownPlugin = own.host.plugins.getValue("media-page") as MediaPagePlugin
            // Lists the plugin's tables in this host's schema. The backslashes make LIKE match _
            // literally instead of as any single character.
            suspend fun tables() = own.host.databaseManager.sqlClient.preparedQuery(
                "SELECT `TABLE_NAME` FROM information_schema.TABLES WHERE `TABLE_SCHEMA` = ? AND `TABLE_NAME` LIKE 'pano\\_media\\_%' ORDER BY 1"
            ).execute(Tuple.of(own.host.settings.dbName)).coAwait().map { it.getString(0) }

            // Before setup: mounted, but no tables and no folders.
            assertEquals(PluginState.STARTED, ownPlugin.pluginState)
            assertEquals(emptyList<String>(), tables())
            assertFalse(ownPlugin.uploadsDir.exists() || ownPlugin.thumbnailsDir.exists())

            own.client().finishSetup()
            val all = listOf("pano_media_category", "pano_media_item", "pano_media_page")
            assertEquals(all, tables())
            assertTrue(ownPlugin.uploadsDir.isDirectory && ownPlugin.thumbnailsDir.isDirectory)
            // With no pages, the list is an empty array rather than a missing key.
            assertEquals(JsonArray(), own.client().json(HttpMethod.GET, "/api/media-pages").getJsonArray("mediaPages"))

            // A restart runs init again on the existing tables (the category migration then fails quietly).
            own.host.disablePlugin("media-page")
            // disablePlugin takes the plugin id, while startPlugin takes the plugin instance.
            own.host.startPlugin(ownPlugin)
            assertEquals(PluginState.STARTED, ownPlugin.pluginState)
            assertEquals(all, tables())

            // A file left in uploads shows that uninstall removes the folders even when they are
            // not empty.
            File(ownPlugin.uploadsDir, "left.png").writeText("x")
            own.host.uninstallPlugin("media-page")
            assertEquals(emptyList<String>(), tables())
            assertFalse(ownPlugin.uploadsDir.exists() || ownPlugin.thumbnailsDir.exists())
        } finally {
            own.stop()
        }
    }
}
