// Stand-in for the web platform's schema migration: run by PluginDatabaseManager from the stored
// schema version up.
package com.torvaren.platform.db

import io.vertx.sqlclient.SqlClient

abstract class DatabaseMigration(val from: Int, val to: Int, val description: String) {
    val tablePrefix: String get() = DatabaseManager.getInstance().tablePrefix

    abstract val handlers: List<suspend (SqlClient) -> Unit>
}
