/*
 * Serves a panel GET endpoint that lists, page by page, the root comment threads a named user took
 * part in, each with that user's own direct replies attached. The handler checks permission,
 * resolves the user, counts participated roots to size the pages, and fetches one page of roots.
 * It then joins in root authors' usernames, per-root reply counts and the user's replies, which
 * are picked from a capped list of their comments. Database access goes through beans resolved
 * lazily from the plugin's application context.
 */
package com.torvaren.plugins.comments.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.PageNotFound
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.comments.CommentsPlugin
import com.torvaren.plugins.comments.db.dao.CommentDao
import com.torvaren.plugins.comments.db.model.Comment
import com.torvaren.plugins.comments.permission.ManageCommentsPermission

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

import kotlin.math.ceil

@Endpoint
class PanelGetPlayerCommentsAPI(private val plugin: CommentsPlugin, private val commentDao: CommentDao) :
    PanelApi() {

    override val paths = listOf(
        Path("/api/panel/comments/player/:username", RouteType.GET)
    )
    /**
     * Resolved on first use, so these beans only need to exist in the application context by the
     * time the first request arrives.
     */
    private val databaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }
    private val authProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }

    /**
     * Username is a required string path parameter and page is an optional number, which handle
     * later reads as a long.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .pathParameter(
                Parameters.param(
                    "username",
                    Schemas.stringSchema()
                )
            )
            .queryParameter(
                Parameters.optionalParam(
                    "page",
                    Schemas.numberSchema()
                )
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // The permission check runs before any database access, so callers without it never reach
        // the user lookup.
        authProvider.requirePermission(ManageCommentsPermission(), context)

        val parameters = getParameters(context)

        val username = parameters.pathParameter("username").string
        // A missing page defaults to 1, and the page size is fixed at 10 roots.
        val page = parameters.queryParameter("page")?.long ?: 1
        val perPage = 10L

        val sqlClient = getSqlClient()

        val userDao = databaseManager.userDao

        // 1. Get user
        val user = userDao.getByUsername(username, sqlClient)
            ?: throw PageNotFound()

        // 2. Get count of root comments participated in
        val totalCommentsCount = commentDao.countParticipatedRootByUserId(user.id, sqlClient)
        // Rounds up and never drops below 1: 23 roots give ceil(2.3) = 3 pages, and 0 roots still
        // give 1 page.
        val totalPage = ceil(totalCommentsCount.toDouble() / perPage).toLong().coerceAtLeast(1)

        // An out-of-range page is a 404 only when the user has roots; with a count of zero, any
        // page falls through to the empty response below.
        if (page > totalPage && totalCommentsCount > 0)
            throw PageNotFound()

        // 3. Get paginated root comments
        val rootComments = commentDao.getParticipatedRootByUserId(user.id, page, perPage, sqlClient)

        // An empty page reports a count of 0 and one page, whatever the total count was.
        if (rootComments.isEmpty()) {
            return Successful(
                mapOf(
                    "comments" to emptyList<Any>(),
                    "commentCount" to 0,
                    "totalPage" to 1
                )
            )
        }

        // These ids drive both the reply filter and the bulk reply-count lookup.
        val rootIds = rootComments.map { it.id }

        // 4. Get user's direct replies to these roots
        // Using getByUserId (first 1000 comments) and filtering
        val allUserComments = commentDao.getByUserId(user.id, 1, 1000, sqlClient)
            .filter { (it.parentId != null && it.parentId in rootIds) || (it.id in rootIds) }

        // 5. Fetch usernames in bulk for roots
        val rootUserIds = rootComments.mapNotNull { it.userId }.toSet().toList()
        // Keyed by user id. Roots with no userId, or with no match here, get "Unknown" from
        // formatComment.
        val usernames = userDao.getUsernameByListOfId(rootUserIds, sqlClient)

        // 6. Fetch reply counts
        val replyCounts = commentDao.getReplyCounts(rootIds, sqlClient)

        // 7. Structure threads
        val threads = rootComments.map { root ->
            val thread = formatComment(root, replyCounts[root.id] ?: 0, usernames[root.userId]).toMutableMap()

            // Only replies within the first 1000 comments returned by getByUserId are considered,
            // so replies beyond that cap are left out. Each reply is shown with a replyCount of 0.
            val userReplies = allUserComments
                .filter { it.parentId == root.id && it.id != root.id }
                .map { formatComment(it, 0, user.username) }

            // Replaces the empty replies list that formatComment put in.
            thread["replies"] = userReplies
            thread
        }

        return Successful(
            mapOf(
                "comments" to threads,
                "commentCount" to totalCommentsCount,
                "totalPage" to totalPage
            )
        )
    }

    /**
     * Flattens a Comment into the response map. The replies list always starts empty, and a null
     * username becomes "Unknown".
     */
    private fun formatComment(comment: Comment, replyCount: Int, username: String?): Map<String, Any?> {
        return mapOf(
            "id" to comment.id,
            "postId" to comment.postId,
            "userId" to comment.userId,
            "username" to (username ?: "Unknown"),
            "content" to comment.content,
            "likes" to comment.likes,
            "parentId" to comment.parentId,
            "createdAt" to comment.createdAt,
            "updatedAt" to comment.updatedAt,
            "replyCount" to replyCount,
            "replies" to arrayListOf<Any>()
        )
    }
}
