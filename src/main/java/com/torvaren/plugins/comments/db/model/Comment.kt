package com.torvaren.plugins.comments.db.model

import com.torvaren.platform.db.DBEntity

/**
 * A null parentId marks a root comment. id is -1 until the comment is stored.
 */
open class Comment(
    var id: Long = -1,
    val postId: Long = -1,
    val userId: Long? = null,
    val content: String = "",
    val likes: Int = 0,
    val parentId: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) : DBEntity()
