/*
 * Removes a deleted user's comment data through the comment DAOs, all on one SQL client from the
 * database manager. Replies under the user's root comments go first, then every comment the user
 * wrote, and each comment's likes are deleted before the comment itself.
 */
package com.torvaren.plugins.comments.event

import com.torvaren.platform.api.annotation.EventListener
import com.torvaren.platform.api.event.PlayerEventListener
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.User
import com.torvaren.plugins.comments.CommentsPlugin
import com.torvaren.plugins.comments.db.dao.CommentDao
import com.torvaren.plugins.comments.db.dao.CommentLikeDao

@EventListener
class PlayerEventHandler(
    private val plugin: CommentsPlugin,
    private val commentDao: CommentDao,
    private val commentLikeDao: CommentLikeDao
) : PlayerEventListener {

    /**
     * Resolved from the plugin's application context on first use, not when the handler is built.
     */
    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    override suspend fun onDelete(user: User) {
        val client = databaseManager.getSqlClient()
        val comments = commentDao.getRootCommentsByUserId(user.id, client)

        // Replies are found and deleted by parent id, so other users' replies under this user's
        // root comments go too.
        comments.forEach {
            val subComments = commentDao.getRepliesByParentId(it.id, null, null, client)

            subComments.forEach {
                commentLikeDao.deleteByCommentId(it.id, client)
            }

            commentLikeDao.deleteByCommentId(it.id, client)
            commentDao.deleteByParentId(it.id, client)
        }

        // The user's replies under other users' comments go below too, so their likes first.
        commentDao.getByUserId(user.id, 1, commentDao.countByUserId(user.id, client), client).forEach {
            commentLikeDao.deleteByCommentId(it.id, client)
        }
        // This also deletes the user's root comments, since only their replies were removed above.
        commentDao.deleteByUserId(user.id, client)
    }
}
