// Stand-in for the web platform's activity-log DAO (`${prefix}panel_activity_log`).
package com.torvaren.platform.db.dao

import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.PluginActivityLog
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple

class PanelActivityLogDao {
    suspend fun add(log: PluginActivityLog, sqlClient: SqlClient) {
        val prefix = DatabaseManager.getInstance().tablePrefix
        sqlClient.preparedQuery(
            "INSERT INTO `${prefix}panel_activity_log` (`userId`, `type`, `pluginId`, `content`, `date`) VALUES (?, ?, ?, ?, ?)"
        ).execute(Tuple.of(log.userId, log.type, log.pluginId, log.content.encode(), System.currentTimeMillis())).coAwait()
    }
}
