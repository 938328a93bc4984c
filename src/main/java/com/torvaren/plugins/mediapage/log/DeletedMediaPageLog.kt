/*
 * Describes a media page deletion as a plugin activity log whose JSON details hold the page title
 * and acting username.
 */
package com.torvaren.plugins.mediapage.log

import com.torvaren.platform.db.model.PluginActivityLog

import io.vertx.core.json.JsonObject

class DeletedMediaPageLog(
    userId: Long,
    username: String,
    pluginId: String,
    title: String
) : PluginActivityLog(userId, pluginId, JsonObject().put("title", title).put("username", username))
