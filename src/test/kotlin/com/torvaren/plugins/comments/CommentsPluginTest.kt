/*
 * Exercises the comments plugin end to end through one shared TestHost. The host starts once and
 * the admin logs in. Players and two permission groups are then set up by writing straight into
 * the host's tables. Each test inserts its own post with a raw INSERT, so per-post counts and
 * pages stay separate even though rows from earlier tests remain. Requests go out as HTTP calls
 * from clients with separate sessions, and the tests check status codes, error names and JSON
 * bodies. The SQL helpers seed likes and check the rows left behind, and tests that change the
 * plugin config put it back in a finally block.
 */
package com.torvaren.plugins.comments

import com.torvaren.platform.host.TestHost
import io.vertx.core.http.HttpMethod
import io.vertx.core.http.HttpMethod.DELETE
import io.vertx.core.http.HttpMethod.GET
import io.vertx.core.http.HttpMethod.POST
import io.vertx.core.http.HttpMethod.PUT
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.Row
import io.vertx.sqlclient.RowSet
import io.vertx.sqlclient.Tuple
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The comments plugin through the host: one host for the class, each test on posts of its own. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommentsPluginTest {
    /**
     * The host is built with only the comments plugin's class name; it is constructed with the
     * instance but only started in start.
     */
    private val testHost = TestHost(listOf(CommentsPlugin::class.java.name))
    /**
     * This is a getter, so the prefix is read from the host's settings at each use rather than
     * once at construction.
     */
    private val prefix get() = testHost.host.settings.tablePrefix
    /**
     * These clients are assigned once in start and shared by every test; reading one before start
     * runs throws UninitializedPropertyAccessException.
     */
    private lateinit var admin: TestHost.Client
    private lateinit var alice: TestHost.Client
    private lateinit var bob: TestHost.Client
    private lateinit var helper: TestHost.Client
    private lateinit var moderator: TestHost.Client

    @BeforeAll
    fun start() = runBlocking {
        // The host must be running before any client is created or any SQL is sent.
        testHost.start()
        // finishSetup runs on the admin's client before it logs in, and every other client is
        // created after that.
        admin = testHost.client().apply { finishSetup(); login("admin") }
        // Alice and bob get no group of their own, so they keep the group registration gives them,
        // which the first test reads as "player".
        alice = user("alice")
        bob = user("bob")
        // Panel access through another plugin's node, but not MANAGE_COMMENTS.
        helper = user("helper", group("helper", "MANAGE_ANNOUNCEMENTS"))
        // MANAGE_COMMENTS is the node that opens the panel routes, so the moderator reaches them
        // while the helper does not.
        moderator = user("moderator", group("moderator", "MANAGE_COMMENTS"))
    }

    @AfterAll
    fun stop() = runBlocking { testHost.stop() }

    /**
     * The varargs are bound to the placeholders in order; coAwait suspends until the query
     * completes and rethrows its failure.
     */
    private suspend fun sql(query: String, vararg params: Any?): RowSet<Row> =
        testHost.host.databaseManager.sqlClient.preparedQuery(query).execute(Tuple.from(params.toList())).coAwait()

    /**
     * This reads column 0 of the first row as a Long, which fits a single COUNT(*); an empty
     * result makes first() throw.
     */
    private suspend fun count(query: String, vararg params: Any?): Long = sql(query, *params).first().getLong(0)

    /**
     * The group's generated id comes from LAST_INSERTED_ID and is returned after one permission
     * row is added for it. Its displayName is the uppercased name, so "helper" becomes "HELPER".
     */
    private suspend fun group(name: String, node: String): Long =
        sql("INSERT INTO ${prefix}permission_group (name, displayName) VALUES (?, ?)", name, name.uppercase()).property(MySQLClient.LAST_INSERTED_ID)
            .also { sql("INSERT INTO ${prefix}permission_group_perms (permissionGroupId, permission) VALUES (?, ?)", it, node) }

    /**
     * The user registers through HTTP first, because the UPDATE matches the username and would
     * change nothing before the row exists.
     */
    private suspend fun user(name: String, groupId: Long? = null): TestHost.Client = testHost.client().also {
        it.register(name)
        if (groupId != null) sql("UPDATE ${prefix}user SET permissionGroupId = ? WHERE username = ?", groupId, name)
    }

    /**
     * Posts default to PUBLISHED; the "DRAFT" status is used to show that unpublished posts refuse
     * comments.
     */
    private suspend fun post(status: String = "PUBLISHED"): Long =
        sql("INSERT INTO ${prefix}post (title, status) VALUES (?, ?)", "A post", status).property(MySQLClient.LAST_INSERTED_ID)

    private suspend fun like(commentId: Long, username: String) {
        // INSERT ... SELECT looks up the user's id by name, so an unknown username inserts no row
        // and raises no error.
        sql("INSERT INTO ${prefix}comment_like (commentId, userId, createdAt) SELECT ?, id, 0 FROM ${prefix}user WHERE username = ?", commentId, username)
    }

    /** Comments one at a time, a few milliseconds apart, so their order by `createdAt` is fixed. */
    private suspend fun TestHost.Client.comment(postId: Long, parentId: Long? = null, content: String = "Nice post"): JsonObject {
        // The delay runs before the request, so two calls in a row never share a createdAt.
        delay(3)
        val body = JsonObject().put("postId", postId).put("content", content)
        // parentId is left out entirely for root comments, rather than sent as null.
        if (parentId != null) body.put("parentId", parentId)
        return json(POST, "/api/comments", body)
    }

    /**
     * The encoded body is the assertion message, so a refused comment shows the server's answer in
     * the failure.
     */
    private suspend fun TestHost.Client.commentId(postId: Long, parentId: Long? = null): Long =
        comment(postId, parentId).also { assertEquals("ok", it.getString("result"), it.encode()) }.getJsonObject("comment").getLong("id")

    /**
     * This GET fails the test unless the answer's result is "ok".
     */
    private suspend fun TestHost.Client.get(path: String): JsonObject = json(GET, path).also { assertEquals("ok", it.getString("result"), it.encode()) }

    private suspend fun TestHost.Client.refused(status: Int, error: String, method: HttpMethod, path: String, body: JsonObject? = null) {
        // call returns the raw response without checking it, so the status and error name can be
        // asserted here.
        val response = call(method, path, body)
        assertEquals(status, response.statusCode(), "$method $path: ${response.bodyAsString()}")
        assertEquals(error, response.bodyAsJsonObject().getString("error"))
    }

    /**
     * Each array element is cast to JsonObject; anything else makes the cast throw.
     */
    private fun JsonObject.ids(key: String): List<Long> = getJsonArray(key).map { (it as JsonObject).getLong("id") }

    private fun JsonObject.objects(key: String): List<JsonObject> = getJsonArray(key).map { it as JsonObject }

    /**
     * Only the given keys are sent, and the tests rely on omitted keys keeping their stored
     * values, for example the cooldown step keeping the cleared permission nodes.
     */
    private suspend fun config(values: JsonObject) =
        assertEquals("ok", admin.json(PUT, "/api/panel/comment/config", values).getString("result"))

    @Test
    fun `a logged-in user comments on a published post and replies to a root comment`() = runBlocking {
        val postId = post()
        val root = alice.comment(postId, content = "First!").getJsonObject("comment")
        assertEquals("alice", root.getString("username"))
        // A freshly registered user's group is answered as name "player" with display name
        // "Player".
        assertEquals(JsonObject().put("name", "player").put("displayName", "Player"), root.getJsonObject("userGroup"))
        assertEquals("First!", root.getString("content"))
        assertEquals(null, root.getValue("parentId"))

        // The admin replies to alice's root, and the reply carries the root's id as parentId.
        val reply = admin.comment(postId, root.getLong("id")).getJsonObject("comment")
        assertEquals(root.getLong("id"), reply.getLong("parentId"))
        assertEquals("admin", reply.getString("username"))
        assertEquals("Admin", reply.getJsonObject("userGroup").getString("displayName"))

        // A reply to a reply, and to a comment that does not exist.
        bob.refused(400, "BAD_REQUEST", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "x").put("parentId", reply.getLong("id")))
        // A parent id that matches no comment is a bad request, like a reply to a reply.
        bob.refused(400, "BAD_REQUEST", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "x").put("parentId", 999999))
        // A missing post and a draft answer alike.
        bob.refused(404, "NOT_FOUND", POST, "/api/comments", JsonObject().put("postId", 999999).put("content", "x"))
        // A draft post answers 404 just like a post that does not exist.
        bob.refused(404, "NOT_FOUND", POST, "/api/comments", JsonObject().put("postId", post("DRAFT")).put("content", "x"))
        // No content, and no session.
        bob.refused(400, "BAD_REQUEST", POST, "/api/comments", JsonObject().put("postId", postId))
        testHost.client().refused(401, "NOT_LOGGED_IN", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "x"))
        // Only the root and the admin's reply were stored; none of the refused requests wrote a
        // row.
        assertEquals(2L, count("SELECT COUNT(*) FROM ${prefix}comment WHERE postId = ?", postId))
    }

    @Test
    fun `the config's permission nodes, reply switch and cooldown refuse comments`() = runBlocking {
        val postId = post()
        val rootId = alice.commentId(postId)
        // The config is shared by the whole class, so the finally block restores it even when an
        // assertion fails.
        try {
            // With both nodes set to MANAGE_COMMENTS, bob is refused with 403 for both a root and
            // a reply, while the moderator may reply.
            config(JsonObject().put("commentPermission", "MANAGE_COMMENTS").put("replyPermission", "MANAGE_COMMENTS"))
            bob.refused(403, "NO_PERMISSION", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "x"))
            bob.refused(403, "NO_PERMISSION", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "x").put("parentId", rootId))
            moderator.commentId(postId, rootId)

            // Empty node strings lift the permission check. With replies switched off, a reply
            // answers 400 rather than 403.
            config(JsonObject().put("commentPermission", "").put("replyPermission", "").put("repliesEnabled", false))
            bob.refused(400, "BAD_REQUEST", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "x").put("parentId", rootId))

            // Frank is a fresh user with no earlier comment, so his first comment passes and his
            // second falls inside the cooldown.
            config(JsonObject().put("repliesEnabled", true).put("cooldown", 60))
            val frank = user("frank")
            frank.commentId(postId, rootId)
            frank.refused(429, "RATE_LIMITED", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "again"))
            // The cooldown is per user.
            helper.commentId(postId)
        } finally {
            config(JsonObject().put("commentPermission", "").put("replyPermission", "").put("repliesEnabled", true).put("cooldown", 0))
        }
        // Four comments remain: alice's root, the moderator's reply, frank's reply and the
        // helper's root.
        assertEquals(4L, count("SELECT COUNT(*) FROM ${prefix}comment WHERE postId = ?", postId))
    }

    @Test
    fun `comments of a post come ten roots a page with three replies each and the reader's likes`() = runBlocking {
        val postId = post()
        // Twelve roots at ten per page give two pages.
        val roots = (1..12).map { alice.commentId(postId) }
        // All four replies go under the newest root, the one shown first on page 1.
        val replies = (1..4).map { bob.commentId(postId, roots.last()) }
        like(roots.last(), "bob")
        like(replies.last(), "bob")
        like(roots.first(), "alice")

        // Bob reads page 1, so isLiked reflects his likes only.
        val page1 = bob.get("/api/comments/$postId")
        assertEquals(2L, page1.getLong("totalPage"))
        assertEquals(12L, page1.getLong("totalComments"))
        assertTrue(page1.getBoolean("commentsEnabled"))
        // Roots come newest first, so page 1 holds the twelfth to the third root.
        assertEquals(roots.reversed().take(10), page1.ids("comments"))
        val newest = page1.objects("comments").first()
        // replyCount counts all four replies even though only three are embedded.
        assertEquals(4, newest.getInteger("replyCount"))
        assertEquals(replies.reversed().take(3), newest.ids("replies"))
        assertTrue(newest.getBoolean("isLiked"))
        assertEquals("alice", newest.getString("username"))
        assertEquals("Player", newest.getJsonObject("userGroup").getString("displayName"))
        val reply = newest.objects("replies").first()
        assertEquals("bob", reply.getString("username"))
        assertTrue(reply.getBoolean("isLiked"))
        // The second reply shown is replies[2], which nobody liked.
        assertFalse(newest.objects("replies")[1].getBoolean("isLiked"))
        assertEquals(0, page1.objects("comments")[1].getInteger("replyCount"))

        // Page 2 holds the two oldest roots, newest first, and this request is made by a guest.
        val page2 = testHost.client().get("/api/comments/$postId?page=2")
        assertEquals(roots.take(2).reversed(), page2.ids("comments"))
        // Alice's like on her first root does not count for a guest.
        assertFalse(page2.objects("comments").last().getBoolean("isLiked"))
        // A post with no comments still reports one page.
        assertEquals(1L, testHost.client().get("/api/comments/${post()}").getLong("totalPage"))
        // A post id that is not a number is a bad request.
        alice.refused(400, "BAD_REQUEST", GET, "/api/comments/abc")
    }

    @Test
    fun `replies come three at a time, continued after the last id`() = runBlocking {
        val postId = post()
        val rootId = alice.commentId(postId)
        // Bob writes the odd-numbered replies and alice the even ones, so the newest three,
        // replies[4], [3] and [2], are by bob, alice and bob.
        val replies = (1..5).map { (if (it % 2 == 0) alice else bob).commentId(postId, rootId) }
        like(replies[4], "alice")

        val first = alice.get("/api/comments/replies/$rootId")
        assertEquals(replies.reversed().take(3), first.ids("replies"))
        assertTrue(first.objects("replies")[0].getBoolean("isLiked"))
        assertEquals(listOf("bob", "alice", "bob"), first.objects("replies").map { it.getString("username") })
        // lastId works as a cursor: the answer holds only replies older than replies[2], here the
        // last two.
        val rest = testHost.client().get("/api/comments/replies/$rootId?lastId=${replies[2]}")
        assertEquals(listOf(replies[1], replies[0]), rest.ids("replies"))
        // After the oldest reply there is nothing left, and the answer is an empty list rather
        // than an error.
        assertEquals(emptyList<Long>(), alice.get("/api/comments/replies/$rootId?lastId=${replies[0]}").ids("replies"))
        alice.refused(400, "BAD_REQUEST", GET, "/api/comments/replies/$rootId?lastId=first")
    }

    @Test
    fun `the panel deletes a comment`() = runBlocking {
        val postId = post()
        val kept = alice.commentId(postId)
        val deleted = bob.commentId(postId)
        // The moderator deletes bob's comment, so alice's is the only one left on the post.
        assertEquals("ok", moderator.json(DELETE, "/api/panel/comments/$deleted").getString("result"))
        assertEquals(listOf(kept), alice.get("/api/comments/$postId").ids("comments"))
        // A comment id that is not a number is a bad request even for the admin.
        admin.refused(400, "BAD_REQUEST", DELETE, "/api/panel/comments/last")
    }

    @Test
    fun `the panel lists all root comments and the thread around a highlighted reply`() = runBlocking {
        val postId = post()
        val rootId = alice.commentId(postId)
        val replies = (1..9).map { bob.commentId(postId, rootId) }

        // The panel lists root comments of every post, including those left by earlier tests, so
        // the expected total is counted from the table.
        val all = admin.get("/api/panel/comments")
        val total = all.getLong("commentCount")
        assertEquals(count("SELECT COUNT(*) FROM ${prefix}comment WHERE parentId IS NULL"), total)
        // This is a ceiling division by ten: for example, 23 roots give (23 + 9) / 10 = 3 pages.
        assertEquals((total + 9) / 10, all.getLong("totalPage"))
        // This root was the last root created, so it leads the newest-first list; the nine replies
        // do not count as roots.
        assertEquals(rootId, all.ids("comments").first())
        assertEquals(9, all.objects("comments").first().getInteger("replyCount"))
        assertEquals(null, all.getValue("highlightedComment"))

        // Newest first: the fifth reply has four above it; three are shown on each side.
        val thread = admin.get("/api/panel/comments?commentId=${replies[4]}")
        val highlighted = thread.getJsonObject("highlightedComment")
        assertEquals(rootId, highlighted.getLong("id"))
        assertEquals("alice", highlighted.getString("username"))
        assertEquals(replies.reversed().subList(1, 8), highlighted.ids("replies"))
        assertEquals(1, highlighted.getInteger("hiddenAbove"))
        assertEquals(1, highlighted.getInteger("hiddenBelow"))
        // The highlighted root is kept out of the page's comments list.
        assertFalse(rootId in thread.ids("comments"))

        // The root itself highlighted: its first ten replies, none hidden.
        val rootThread = admin.get("/api/panel/comments?commentId=$rootId").getJsonObject("highlightedComment")
        assertEquals(replies.reversed(), rootThread.ids("replies"))
        assertEquals(0, rootThread.getInteger("hiddenAbove"))

        // A page past the last one answers 404 PAGE_NOT_FOUND here.
        admin.refused(404, "PAGE_NOT_FOUND", GET, "/api/panel/comments?page=${all.getLong("totalPage") + 1}")
    }

    @Test
    fun `the panel pages a post's root comments`() = runBlocking {
        val postId = post()
        val roots = (1..11).map { alice.commentId(postId) }
        // This reply sits under the oldest root; it adds to that root's replyCount but not to
        // totalComments.
        bob.commentId(postId, roots[0])

        val page1 = moderator.get("/api/panel/comments/$postId")
        assertEquals(roots.reversed().take(10), page1.ids("comments"))
        assertEquals(2L, page1.getLong("totalPage"))
        assertEquals(11L, page1.getLong("totalComments"))
        assertTrue(page1.getBoolean("commentsEnabled"))
        // The page parameter here is commentsPage, not page.
        val page2 = moderator.get("/api/panel/comments/$postId?commentsPage=2")
        assertEquals(listOf(roots[0]), page2.ids("comments"))
        assertEquals(1, page2.objects("comments")[0].getInteger("replyCount"))
        assertEquals("alice", page2.objects("comments")[0].getString("username"))
        // A page past the end of a post's comments answers an empty list rather than 404.
        assertEquals(emptyList<Long>(), moderator.get("/api/panel/comments/$postId?commentsPage=3").ids("comments"))
    }

    @Test
    fun `the panel reads and updates the config`() = runBlocking {
        val before = admin.get("/api/panel/comment/config")
        // These defaults hold only because every test that changes the config restores it.
        assertEquals(true, before.getBoolean("repliesEnabled"))
        assertEquals("", before.getString("commentPermission"))
        try {
            config(JsonObject().put("inputStyle", "RICH").put("likesEnabled", false))
            val after = moderator.get("/api/panel/comment/config")
            assertEquals("RICH", after.getString("inputStyle"))
            assertEquals(false, after.getBoolean("likesEnabled"))
            // A key absent from the update keeps its stored value.
            assertEquals(before.getString("paginationType"), after.getString("paginationType"))
            // A cooldown given as a string is refused with 400 and leaves the stored cooldown
            // unchanged.
            admin.refused(400, "BAD_REQUEST", PUT, "/api/panel/comment/config", JsonObject().put("cooldown", "soon"))
            assertEquals(before.getInteger("cooldown"), admin.get("/api/panel/comment/config").getInteger("cooldown"))
        } finally {
            // Only the two changed keys are put back, using the values read before the change.
            config(JsonObject().put("inputStyle", before.getString("inputStyle")).put("likesEnabled", before.getBoolean("likesEnabled")))
        }
    }

    @Test
    fun `the panel shows the threads a player took part in with the player's replies`() = runBlocking {
        val carol = user("carol")
        val dave = user("dave")
        val postId = post()
        val carolRoot = carol.commentId(postId)
        val daveRoot = dave.commentId(postId)
        val carolReplies = (1..2).map { carol.commentId(postId, daveRoot) }
        dave.commentId(postId, daveRoot)
        dave.commentId(postId, carolRoot)

        val threads = admin.get("/api/panel/comments/player/carol")
        assertEquals(2L, threads.getLong("commentCount"))
        assertEquals(1L, threads.getLong("totalPage"))
        // Carol's threads are the root she wrote and dave's root she replied under. Dave's root is
        // newer, so it comes first.
        assertEquals(listOf(daveRoot, carolRoot), threads.ids("comments"))
        val daveThread = threads.objects("comments")[0]
        assertEquals("dave", daveThread.getString("username"))
        // replyCount counts every reply in the thread (carol's two and dave's one), while replies
        // lists only carol's.
        assertEquals(3, daveThread.getInteger("replyCount"))
        assertEquals(carolReplies.toSet(), daveThread.ids("replies").toSet())
        // Dave's reply under carol's root is not hers, so that thread lists no replies.
        assertEquals(emptyList<Long>(), threads.objects("comments")[1].ids("replies"))

        // Page 2 of a single page, and a player with no threads, both answer 404.
        admin.refused(404, "PAGE_NOT_FOUND", GET, "/api/panel/comments/player/carol?page=2")
        admin.refused(404, "PAGE_NOT_FOUND", GET, "/api/panel/comments/player/nobody")
    }

    @Test
    fun `the panel counts the comments of several posts`() = runBlocking {
        val first = post()
        val second = post()
        val rootId = alice.commentId(first)
        bob.commentId(first, rootId)
        bob.commentId(second)

        // %20 is a space after the comma. The unparsable "abc" and a post with no comments are
        // left out of the counts, and the first post's count includes its reply.
        val counts = admin.get("/api/panel/comment/post-counts?postIds=$first,%20$second,abc,${post()}").getJsonObject("counts")
        assertEquals(JsonObject().put("$first", 2).put("$second", 1), counts)
        // Both an empty list and a list of non-numbers answer an empty counts object.
        assertEquals(JsonObject(), admin.get("/api/panel/comment/post-counts?postIds=").getJsonObject("counts"))
        assertEquals(JsonObject(), admin.get("/api/panel/comment/post-counts?postIds=a,b").getJsonObject("counts"))
    }

    @Test
    fun `the panel pages the replies of a comment`() = runBlocking {
        val postId = post()
        val rootId = alice.commentId(postId)
        val replies = (1..4).map { bob.commentId(postId, rootId) }

        // Replies come newest first, two at a time, with the author's name and group.
        val first = admin.get("/api/panel/comments/$rootId/replies?limit=2")
        assertEquals(listOf(replies[3], replies[2]), first.ids("replies"))
        assertEquals("bob", first.objects("replies")[0].getString("username"))
        assertEquals("player", first.objects("replies")[0].getJsonObject("userGroup").getString("name"))
        // lastId continues after replies[2] with the two older replies.
        assertEquals(listOf(replies[1], replies[0]), admin.get("/api/panel/comments/$rootId/replies?lastId=${replies[2]}&limit=2").ids("replies"))
        // Without a limit, up to ten.
        assertEquals(replies.reversed(), admin.get("/api/panel/comments/$rootId/replies").ids("replies"))
    }

    @Test
    fun `the panel turns a post's comments off and on`() = runBlocking {
        val postId = post()
        // Once a post's comments are switched off, even a plain comment is refused with 403
        // NO_PERMISSION.
        assertEquals("ok", admin.json(PUT, "/api/panel/comment/settings/$postId", JsonObject().put("enabled", false)).getString("result"))
        alice.refused(403, "NO_PERMISSION", POST, "/api/comments", JsonObject().put("postId", postId).put("content", "x"))
        assertFalse(alice.get("/api/comments/$postId").getBoolean("commentsEnabled"))
        assertFalse(admin.get("/api/panel/comments/$postId").getBoolean("commentsEnabled"))

        // enabled must be a JSON boolean; the string "yes" is a bad request.
        admin.refused(400, "BAD_REQUEST", PUT, "/api/panel/comment/settings/$postId", JsonObject().put("enabled", "yes"))
        // The moderator, holding MANAGE_COMMENTS, switches comments back on.
        assertEquals("ok", moderator.json(PUT, "/api/panel/comment/settings/$postId", JsonObject().put("enabled", true)).getString("result"))
        alice.commentId(postId)
        assertTrue(alice.get("/api/comments/$postId").getBoolean("commentsEnabled"))
    }

    @Test
    fun `deleting a player removes the player's comments, the replies under them and their likes`() = runBlocking {
        val erin = user("erin")
        val postId = post()
        val erinRoot = erin.commentId(postId)
        val repliesUnderErin = (1..2).map { alice.commentId(postId, erinRoot) }
        val aliceRoot = alice.commentId(postId)
        val erinReply = erin.commentId(postId, aliceRoot)
        val bobReply = bob.commentId(postId, aliceRoot)
        like(erinRoot, "alice")
        like(repliesUnderErin[0], "bob")
        like(aliceRoot, "erin")

        // Deleting an unknown player answers 404 NOT_FOUND.
        admin.refused(404, "NOT_FOUND", DELETE, "/api/panel/players/nobody")
        assertEquals("ok", admin.json(DELETE, "/api/panel/players/erin").getString("result"))

        val left = sql("SELECT id FROM ${prefix}comment WHERE postId = ?", postId).map { it.getLong("id") }.toSet()
        // Only alice's root and bob's reply under it remain. Erin's root goes with both replies
        // under it, and her reply under alice's root goes too.
        assertEquals(setOf(aliceRoot, bobReply), left)
        assertFalse(erinReply in left)
        val gone = listOf(erinRoot) + repliesUnderErin
        // The three ids are spread into the three placeholders; no like remains on the deleted
        // comments.
        assertEquals(0L, count("SELECT COUNT(*) FROM ${prefix}comment_like WHERE commentId IN (?, ?, ?)", *gone.toTypedArray()))
        assertEquals(listOf(aliceRoot), alice.get("/api/comments/$postId").ids("comments"))
    }

    @Test
    fun `every panel route refuses a user without the manage-comments permission`() = runBlocking {
        val postId = post()
        val rootId = alice.commentId(postId)
        val routes = listOf(
            Triple(DELETE, "/api/panel/comments/$rootId", null),
            Triple(GET, "/api/panel/comments", null),
            Triple(GET, "/api/panel/comments/$postId", null),
            Triple(GET, "/api/panel/comment/config", null),
            Triple(PUT, "/api/panel/comment/config", JsonObject().put("cooldown", 1)),
            Triple(GET, "/api/panel/comments/player/alice", null),
            Triple(GET, "/api/panel/comment/post-counts?postIds=$postId", null),
            Triple(GET, "/api/panel/comments/$rootId/replies", null),
            Triple(PUT, "/api/panel/comment/settings/$postId", JsonObject().put("enabled", false)),
        )
        // Each route is tried by the helper (who has another plugin's panel node), by a plain
        // player and by a guest without a session.
        for ((method, path, body) in routes) {
            helper.refused(403, "NO_PERMISSION", method, path, body)
            alice.refused(403, "NO_PERMISSION", method, path, body)
            testHost.client().refused(401, "NOT_LOGGED_IN", method, path, body)
        }
        // The refused DELETE removed nothing and the refused PUT left the cooldown at 0.
        assertEquals(listOf(rootId), alice.get("/api/comments/$postId").ids("comments"))
        assertEquals(0, admin.get("/api/panel/comment/config").getInteger("cooldown"))
    }
}
