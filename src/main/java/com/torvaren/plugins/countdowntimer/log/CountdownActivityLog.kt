package com.torvaren.plugins.countdowntimer.log

import com.torvaren.platform.db.model.PluginActivityLog
import io.vertx.core.json.JsonObject

// Message properties:
// username
class CountdownActivityLog(
    id: Long,
    username: String,
    message: String,
) : PluginActivityLog(
    id = id,
    description = message,
    properties = JsonObject()
        .put("username", username),
)
