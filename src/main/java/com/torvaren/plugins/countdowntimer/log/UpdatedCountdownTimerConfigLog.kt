/*
 * Builds a plugin activity log entry for a user and plugin whose JSON details hold only the
 * username.
 */
package com.torvaren.plugins.countdowntimer.log

import com.torvaren.platform.db.model.PluginActivityLog

import io.vertx.core.json.JsonObject

class UpdatedCountdownTimerConfigLog(userId: Long, username: String, pluginId: String) :
    PluginActivityLog(userId, pluginId, JsonObject().put("username", username))
