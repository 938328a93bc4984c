// Stand-in for the web platform's plugin database manager: runs each DAO's `init`/`uninstall` (found
// by name, as not every DAO declares them as overrides) and the plugin's migrations from the stored
// schema version up (`${prefix}plugin_schema`).
package com.torvaren.platform.api

import com.torvaren.platform.db.Dao
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.DatabaseMigration
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.memberFunctions

class PluginDatabaseManager(private val databaseManager: DatabaseManager) {
    private val table get() = "`${databaseManager.tablePrefix}plugin_schema`"

    private suspend fun callOnDaos(plugin: PanoPlugin, name: String) {
        plugin.pluginBeanContext.getBeansOfType(Dao::class.java).values.forEach { dao ->
            val function = dao::class.memberFunctions.firstOrNull { it.name == name && it.parameters.size == 2 } ?: return@forEach
            function.callSuspend(dao, databaseManager.sqlClient)
        }
    }

    suspend fun initialize(plugin: PanoPlugin) {
        val sqlClient: SqlClient = databaseManager.sqlClient
        callOnDaos(plugin, "init")
        var version = sqlClient.preparedQuery("SELECT `version` FROM $table WHERE `pluginId` = ?")
            .execute(Tuple.of(plugin.pluginId)).coAwait().firstOrNull()?.getInteger("version") ?: 1
        plugin.pluginBeanContext.getBeansOfType(DatabaseMigration::class.java).values.sortedBy { it.from }.forEach { migration ->
            if (migration.from < version) return@forEach
            migration.handlers.forEach { it(sqlClient) }
            version = migration.to
            plugin.logger.info("Migrated database to version $version: ${migration.description}")
        }
        sqlClient.preparedQuery("REPLACE INTO $table (`pluginId`, `version`) VALUES (?, ?)")
            .execute(Tuple.of(plugin.pluginId, version)).coAwait()
    }

    suspend fun uninstall(plugin: PanoPlugin) {
        callOnDaos(plugin, "uninstall")
        databaseManager.sqlClient.preparedQuery("DELETE FROM $table WHERE `pluginId` = ?")
            .execute(Tuple.of(plugin.pluginId)).coAwait()
    }
}
