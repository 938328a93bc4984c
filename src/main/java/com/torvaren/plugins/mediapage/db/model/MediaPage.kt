/*
 * Page row model with a slug and flags for being active and registered to theme navigation; both
 * timestamps default to the construction time in epoch milliseconds.
 */
package com.torvaren.plugins.mediapage.db.model

import com.torvaren.platform.db.DBEntity

open class MediaPage(
    val id: Long = -1,
    val title: String = "",
    val slug: String = "",
    val description: String = "",
    val active: Boolean = true,
    val registerToThemeNav: Boolean = true,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) : DBEntity()
