package com.torvaren.plugins.authguard.log

import com.torvaren.platform.db.model.PluginActivityLog

import io.vertx.core.json.JsonObject

/**
 * Records whose two-factor login was turned on or off.
 */
class TwoFactorStatusChangedLog(userId: Long, username: String, enabled: Boolean, pluginId: String) :
    PluginActivityLog(userId, pluginId, JsonObject().put("username", username).put("enabled", enabled))
