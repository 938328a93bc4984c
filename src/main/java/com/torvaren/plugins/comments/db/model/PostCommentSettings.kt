/*
 * Holds whether comments are enabled for one post; enabled by default.
 */
package com.torvaren.plugins.comments.db.model

import com.torvaren.platform.db.DBEntity

open class PostCommentSettings(
    var id: Long = -1,
    val postId: Long = -1,
    val enabled: Boolean = true
) : DBEntity()
