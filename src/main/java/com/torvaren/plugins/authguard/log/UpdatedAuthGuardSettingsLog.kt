package com.torvaren.plugins.authguard.log

import com.torvaren.platform.db.model.PluginActivityLog

import io.vertx.core.json.JsonObject

/**
 * Records only the acting username, not which settings changed.
 */
class UpdatedAuthGuardSettingsLog(userId: Long, username: String, pluginId: String) :
    PluginActivityLog(userId, pluginId, JsonObject().put("username", username))
