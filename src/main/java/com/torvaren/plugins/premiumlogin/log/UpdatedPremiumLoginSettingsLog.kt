/*
 * Activity log entry for a settings change, tagged with the acting user's id and a plugin id.
 */
package com.torvaren.plugins.premiumlogin.log

import com.torvaren.platform.db.model.PluginActivityLog

import io.vertx.core.json.JsonObject

/**
 * Its JSON content holds a single key, the acting username, and records nothing about which
 * settings changed.
 */
class UpdatedPremiumLoginSettingsLog(
    userId: Long,
    username: String,
    pluginId: String,
) : PluginActivityLog(
    userId = userId,
    pluginId = pluginId,
    content = JsonObject()
        .put("username", username)
)
