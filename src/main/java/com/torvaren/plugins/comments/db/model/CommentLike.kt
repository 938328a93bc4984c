/*
 * Holds one like: which user liked which comment, and when, in epoch milliseconds.
 */
package com.torvaren.plugins.comments.db.model

import com.torvaren.platform.db.DBEntity

open class CommentLike(
    var id: Long = -1,
    val commentId: Long = -1,
    val userId: Long = -1,
    val createdAt: Long = System.currentTimeMillis()
) : DBEntity()
