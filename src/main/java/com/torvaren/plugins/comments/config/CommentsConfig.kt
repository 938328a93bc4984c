package com.torvaren.plugins.comments.config

import com.torvaren.platform.api.config.PluginConfig

/**
 * Empty permission nodes let anyone logged in comment and reply. cooldown is in seconds; 0 turns
 * it off.
 */
class CommentsConfig(
    val repliesEnabled: Boolean = true,
    val likesEnabled: Boolean = true,
    val paginationType: String = "PAGES",
    val commentPermission: String = "",
    val replyPermission: String = "",
    val cooldown: Int = 0,
    val inputStyle: String = "SIMPLE",

    version: Int = 1
) : PluginConfig(version)
