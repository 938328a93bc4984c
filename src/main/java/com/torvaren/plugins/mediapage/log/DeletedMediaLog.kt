/*
 * Describes a media file deletion as a plugin activity log whose JSON details hold the file name
 * and acting username.
 */
package com.torvaren.plugins.mediapage.log

import com.torvaren.platform.db.model.PluginActivityLog

import io.vertx.core.json.JsonObject

class DeletedMediaLog(
    userId: Long,
    username: String,
    pluginId: String,
    fileName: String
) : PluginActivityLog(userId, pluginId, JsonObject().put("fileName", fileName).put("username", username))
