/*
 * Declares the storage contract for player premium-status records and leaves the queries to a
 * concrete subclass. Each operation suspends and runs on the SqlClient the caller passes in.
 * Records are read by name or UUID, written and deleted by name, and listed or searched in pages.
 */
package com.torvaren.plugins.premiumlogin.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.premiumlogin.db.model.PlayerPremiumStatus
import io.vertx.sqlclient.SqlClient

abstract class PlayerPremiumStatusDao : Dao<PlayerPremiumStatus>(PlayerPremiumStatus::class.java) {
    abstract suspend fun getByPlayerName(playerName: String, sqlClient: SqlClient): PlayerPremiumStatus?

    abstract suspend fun getByPlayerUuid(playerUuid: String, sqlClient: SqlClient): PlayerPremiumStatus?

    abstract suspend fun upsertByPlayerName(status: PlayerPremiumStatus, sqlClient: SqlClient)

    abstract suspend fun deleteByPlayerName(playerName: String, sqlClient: SqlClient)

    abstract suspend fun count(sqlClient: SqlClient): Long

    abstract suspend fun getAll(page: Long, pageSize: Long, sqlClient: SqlClient): List<PlayerPremiumStatus>

    /**
     * searchCount takes the same query without paging, so the two together give one page and the
     * full total.
     */
    abstract suspend fun search(query: String, page: Long, pageSize: Long, sqlClient: SqlClient): List<PlayerPremiumStatus>

    abstract suspend fun searchCount(query: String, sqlClient: SqlClient): Long
}
