// Stand-in for the web platform's activity-log entry: its type is the class name in UPPER_SNAKE
// without `Log`.
package com.torvaren.platform.db.model

import com.torvaren.platform.util.keyOf
import io.vertx.core.json.JsonObject

open class PluginActivityLog(
    val userId: Long,
    val pluginId: String,
    val content: JsonObject,
) {
    open val type: String get() = keyOf(javaClass.simpleName, "Log")
}
