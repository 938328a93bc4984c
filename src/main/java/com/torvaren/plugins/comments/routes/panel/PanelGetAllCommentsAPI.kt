/*
 * Serves a paged panel listing of comments, gated by ManageCommentsPermission, at ten comments per
 * page. When a commentId query parameter is given, it climbs that comment's parent chain to its
 * top-level comment and returns it separately as highlightedComment. That comment carries a window
 * of its replies and counts of the replies left out. The top-level comment is then removed from
 * the page list, and usernames and reply counts are fetched in batches for whatever remains.
 * formatComment turns each Comment into the map sent in the response.
 */
package com.torvaren.plugins.comments.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.auth.PermissionManager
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
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import kotlin.math.ceil

@Endpoint
class PanelGetAllCommentsAPI(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao,
) : PanelApi() {
    override val paths = listOf(
        Path("/api/panel/comments", RouteType.GET),
    )

    /**
     * The three lazy properties fetch their beans from the plugin's application context on first
     * use, not when the endpoint is constructed.
     */
    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val permissionManager by lazy {
        plugin.applicationContext.getBean(PermissionManager::class.java)
    }

    /**
     * Both query parameters are optional and typed as numbers; handle reads them as longs.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .queryParameter(Parameters.optionalParam("page", Schemas.numberSchema()))
            .queryParameter(Parameters.optionalParam("commentId", Schemas.numberSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        authProvider.requirePermission(ManageCommentsPermission(), context)

        val parameters = getParameters(context)
        // A missing page parameter defaults to page 1.
        val page = parameters.queryParameter("page")?.long ?: 1L
        val highlightedCommentId = parameters.queryParameter("commentId")?.long
        val limit = 10L

        val sqlClient = databaseManager.getSqlClient()
        val comments = commentDao.getAllRoot(page, limit, sqlClient)
        val count = commentDao.countRoot(sqlClient)

        // The page count is rounded up, so 23 comments at 10 per page give ceil(2.3) = 3 pages.
        // Zero comments still give 1 page, so page 1 of an empty list succeeds.
        val totalPageNum = if (count > 0) ceil(count.toDouble() / limit).toLong() else 1

        // totalPageNum is at least 1 at this point, so only a page past the last one throws
        // PageNotFound.
        if (totalPageNum >= 1 && page > totalPageNum) {
            throw PageNotFound()
        }

        var highlightedComment: MutableMap<String, Any?>? = null
        if (highlightedCommentId != null) {
            // Walk up to the root comment of the highlighted one
            var targetRoot: Comment? = commentDao.getById(highlightedCommentId, sqlClient)
            // Follows parentId links until a comment has no parent. If a lookup returns null along
            // the way, targetRoot ends up null and no highlighted comment is built.
            while (targetRoot?.parentId != null) {
                targetRoot = commentDao.getById(targetRoot.parentId, sqlClient)
            }

            if (targetRoot != null) {
                val userId = targetRoot.userId
                val username = if (userId != null) {
                    databaseManager.getUserDao().getUsernameFromUserId(userId, sqlClient)
                } else null

                // A top-level comment absent from the reply-count map is treated as having 0
                // replies.
                val replyCount = commentDao.getReplyCounts(listOf(targetRoot.id), sqlClient)[targetRoot.id] ?: 0
                highlightedComment = formatComment(targetRoot, replyCount, username).toMutableMap()

                val allReplies = commentDao.getRepliesByParentId(targetRoot.id, sqlClient = sqlClient)
                var replies: List<Comment> = emptyList()
                var hiddenAbove = 0
                var hiddenBelow = 0

                if (highlightedCommentId != targetRoot.id) {
                    // Show up to three replies on each side of the highlighted reply
                    val idx = allReplies.indexOfFirst { it.id == highlightedCommentId }
                    if (idx != -1) {
                        // The window keeps three replies before and after the target. For idx 5
                        // among 12 replies, start is 2 and end is 9, so indices 2 to 8 are shown,
                        // with hiddenAbove 2 and hiddenBelow 3.
                        val start = (idx - 3).coerceAtLeast(0)
                        val end = (idx + 4).coerceAtMost(allReplies.size)
                        replies = allReplies.subList(start, end)
                        hiddenAbove = start
                        hiddenBelow = allReplies.size - end
                    } else {
                        // If the id is not found among the direct replies, the first ten are shown
                        // and both hidden counts stay 0.
                        replies = allReplies.take(10)
                    }
                } else {
                    replies = allReplies.take(10)
                }

                // Duplicate user ids are dropped so usernames are fetched with a single batch
                // call.
                val replyUserIds = replies.mapNotNull { it.userId }.toSet().toList()
                val replyUsernames = databaseManager.getUserDao().getUsernameByListOfId(replyUserIds, sqlClient)

                highlightedComment["replies"] = replies.map { reply ->
                    val replyUserId = reply.userId
                    val replyUsername = if (replyUserId != null) replyUsernames[replyUserId] else null
                    // Replies inside the highlighted block are formatted with a reply count of 0.
                    formatComment(reply, 0, replyUsername)
                }
                highlightedComment["hiddenAbove"] = hiddenAbove
                highlightedComment["hiddenBelow"] = hiddenBelow
            }
        }

        // When the highlighted map's id is a Long, that comment is filtered out of the page so it
        // is not listed twice. This can leave fewer than ten entries on the page.
        val rootIdToExclude = highlightedComment?.get("id") as? Long
        val filteredComments = if (rootIdToExclude != null) {
            comments.filter { it.id != rootIdToExclude }
        } else {
            comments
        }

        val userIds = filteredComments.mapNotNull { it.userId }.toSet().toList()
        val usernames = databaseManager.getUserDao().getUsernameByListOfId(userIds, sqlClient)

        // Reply counts for all listed comments come from one batch query; missing ids count as 0.
        val replyCounts = commentDao.getReplyCounts(filteredComments.map { it.id }, sqlClient)

        val resultComments = filteredComments.map { comment ->
            val replyCount = replyCounts[comment.id] ?: 0
            val username = comment.userId?.let { usernames[it] }

            formatComment(comment, replyCount, username)
        }

        return Successful(
            mapOf(
                "comments" to resultComments,
                "totalPage" to totalPageNum,
                "commentCount" to count,
                "highlightedComment" to highlightedComment
            )
        )
    }

    /**
     * The map comes from Jackson's conversion of the Comment, then gains replyCount and username,
     * which falls back to "-". It also gains userGroup, which is null when the comment has no
     * userId or no group is returned.
     */
    private suspend fun formatComment(comment: Comment, replyCount: Int, username: String?): MutableMap<String, Any?> {
        val map = JsonObject.mapFrom(comment).map
        map["replyCount"] = replyCount
        map["username"] = username ?: "-"

        // The permission group is looked up separately for each formatted comment, not in a batch.
        val userGroup = comment.userId?.let { permissionManager.getPermissionGroup(it) }

        if (userGroup == null) {
            map["userGroup"] = null
        } else {
            map["userGroup"] = mapOf(
                "name" to userGroup.name,
                "displayName" to userGroup.displayName
            )
        }

        return map
    }
}
