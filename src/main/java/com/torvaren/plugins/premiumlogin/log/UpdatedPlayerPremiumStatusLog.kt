/*
 * Activity log entry recording that a user set another player's account type, tagged with the
 * acting user's id and a plugin id.
 */
package com.torvaren.plugins.premiumlogin.log

import com.torvaren.platform.db.model.PluginActivityLog

import io.vertx.core.json.JsonObject

/**
 * Only userId and pluginId pass straight to the base class; the three string arguments become the
 * JSON keys username, targetUsername and newAccountType.
 */
class UpdatedPlayerPremiumStatusLog(
    userId: Long,
    username: String,
    targetUsername: String,
    newAccountType: String,
    pluginId: String,
) : PluginActivityLog(
    userId = userId,
    pluginId = pluginId,
    content = JsonObject()
        .put("username", username)
        .put("targetUsername", targetUsername)
        .put("newAccountType", newAccountType)
)
