// Stand-in for the web platform's setup manager: whether the first-run setup has finished, kept in
// `${prefix}setting`.
package com.torvaren.platform.setup

import com.torvaren.platform.db.DatabaseManager
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.Tuple

class SetupManager(private val databaseManager: DatabaseManager) {
    @Volatile
    private var setupDone = false

    private val table get() = "`${databaseManager.tablePrefix}setting`"

    suspend fun load() {
        setupDone = databaseManager.sqlClient.preparedQuery("SELECT `value` FROM $table WHERE `name` = ?")
            .execute(Tuple.of("setupDone")).coAwait().firstOrNull()?.getString("value") == "true"
    }

    fun isSetupDone(): Boolean = setupDone

    suspend fun finishSetup() {
        databaseManager.sqlClient.preparedQuery("REPLACE INTO $table (`name`, `value`) VALUES (?, ?)")
            .execute(Tuple.of("setupDone", "true")).coAwait()
        setupDone = true
    }
}
