/*
 * Stores each player's premium or cracked login status in one MySQL table named from tablePrefix
 * and tableName, with at most one row per playerName because of the unique key. init creates the
 * table, and it must run before the other calls, which expect the table to exist. The lookups, the
 * upsert and the delete match rows by name or UUID. getAll and search return pages, and count and
 * searchCount give the totals to page over. Every statement runs on the SqlClient the caller
 * passes in and suspends until it completes.
 */
package com.torvaren.plugins.premiumlogin.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import com.torvaren.plugins.premiumlogin.db.model.PlayerPremiumStatus
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

@Dao
@Lazy
@Scope("singleton")
class PlayerPremiumStatusDaoImpl : PlayerPremiumStatusDao() {
    /**
     * The CREATE already defines premiumLinked, so on a new table the following ALTER fails and
     * the catch ignores that error. On an older table without the column, the ALTER adds it with 0
     * for existing rows.
     */
    suspend fun init(sqlClient: SqlClient) {
        sqlClient.query(
            """
                    CREATE TABLE IF NOT EXISTS `${tablePrefix}${tableName}` (
                      `id` bigint NOT NULL AUTO_INCREMENT,
                      `playerUuid` VARCHAR(36) NOT NULL DEFAULT '',
                      `playerName` VARCHAR(64) NOT NULL,
                      `accountType` VARCHAR(16) NOT NULL DEFAULT 'AUTO',
                      `source` VARCHAR(16) NOT NULL DEFAULT 'PANEL',
                      `premiumLinked` TINYINT(1) NOT NULL DEFAULT 0,
                      `lastUpdated` BIGINT(20) NOT NULL,
                      PRIMARY KEY (`id`),
                      UNIQUE KEY `unique_player_name` (`playerName`)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Player premium/cracked authentication status.';
                """
        ).execute().coAwait()

        // Migration: add column if it doesn't exist
        try {
            sqlClient.query("ALTER TABLE `${tablePrefix}${tableName}` ADD COLUMN `premiumLinked` TINYINT(1) NOT NULL DEFAULT 0")
                .execute().coAwait()
        } catch (_: Exception) {
            // Column already exists
        }
    }

    /**
     * The unique key on playerName allows at most one matching row, and getOrNull(0) turns an
     * empty result into null.
     */
    override suspend fun getByPlayerName(playerName: String, sqlClient: SqlClient): PlayerPremiumStatus? {
        val query = "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` WHERE `playerName` = ?"
        val rows = sqlClient.preparedQuery(query).execute(Tuple.of(playerName)).coAwait()
        return rows.toEntities().getOrNull(0)
    }

    /**
     * playerUuid has no unique key and defaults to an empty string, so several rows can match.
     * Only the first row in the database's return order is used.
     */
    override suspend fun getByPlayerUuid(playerUuid: String, sqlClient: SqlClient): PlayerPremiumStatus? {
        val query = "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` WHERE `playerUuid` = ?"
        val rows = sqlClient.preparedQuery(query).execute(Tuple.of(playerUuid)).coAwait()
        return rows.toEntities().getOrNull(0)
    }

    /**
     * The inserted columns leave out id, so only the unique playerName key can conflict. On a
     * conflict the existing row keeps its name and id, and its other columns are overwritten. The
     * Boolean premiumLinked is stored as 1 or 0.
     */
    override suspend fun upsertByPlayerName(status: PlayerPremiumStatus, sqlClient: SqlClient) {
        val query = """
            INSERT INTO `${tablePrefix}${tableName}` (`playerUuid`, `playerName`, `accountType`, `source`, `premiumLinked`, `lastUpdated`)
            VALUES (?, ?, ?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE
                `playerUuid` = VALUES(`playerUuid`),
                `accountType` = VALUES(`accountType`),
                `source` = VALUES(`source`),
                `premiumLinked` = VALUES(`premiumLinked`),
                `lastUpdated` = VALUES(`lastUpdated`)
        """.trimIndent()

        sqlClient.preparedQuery(query).execute(
            Tuple.of(status.playerUuid, status.playerName, status.accountType, status.source, if (status.premiumLinked) 1 else 0, status.lastUpdated)
        ).coAwait()
    }

    override suspend fun deleteByPlayerName(playerName: String, sqlClient: SqlClient) {
        val query = "DELETE FROM `${tablePrefix}${tableName}` WHERE `playerName` = ?"
        sqlClient.preparedQuery(query).execute(Tuple.of(playerName)).coAwait()
    }

    override suspend fun count(sqlClient: SqlClient): Long {
        val query = "SELECT COUNT(*) as `count` FROM `${tablePrefix}${tableName}`"
        val rows = sqlClient.query(query).execute().coAwait()
        return rows.first().getLong("count")
    }

    override suspend fun getAll(page: Long, pageSize: Long, sqlClient: SqlClient): List<PlayerPremiumStatus> {
        // The page number starts at 1. For example, page 3 with pageSize 20 gives offset 40, which
        // returns rows 41 to 60 ordered newest first by lastUpdated.
        val offset = (page - 1) * pageSize
        val query =
            "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` ORDER BY `lastUpdated` DESC LIMIT ? OFFSET ?"
        val rows = sqlClient.preparedQuery(query).execute(Tuple.of(pageSize, offset)).coAwait()
        return rows.toEntities()
    }

    override suspend fun search(query: String, page: Long, pageSize: Long, sqlClient: SqlClient): List<PlayerPremiumStatus> {
        val offset = (page - 1) * pageSize
        val sql =
            "SELECT ${fields.toTableQuery()} FROM `${tablePrefix}${tableName}` WHERE `playerName` LIKE ? ORDER BY `lastUpdated` DESC LIMIT ? OFFSET ?"
        // The text is wrapped in percent signs, so "ab" matches any name that contains ab, and an
        // empty query matches every row. A % or _ typed inside the query also acts as a wildcard.
        val rows = sqlClient.preparedQuery(sql).execute(Tuple.of("%$query%", pageSize, offset)).coAwait()
        return rows.toEntities()
    }

    override suspend fun searchCount(query: String, sqlClient: SqlClient): Long {
        // This uses the same LIKE pattern as search, so the count agrees with the pages that
        // search returns.
        val sql = "SELECT COUNT(*) as `count` FROM `${tablePrefix}${tableName}` WHERE `playerName` LIKE ?"
        val rows = sqlClient.preparedQuery(sql).execute(Tuple.of("%$query%")).coAwait()
        return rows.first().getLong("count")
    }

    suspend fun uninstall(sqlClient: SqlClient) {
        // This removes the table and every row in it. IF EXISTS makes it do nothing when the table
        // is already gone.
        sqlClient.query("DROP TABLE IF EXISTS `${tablePrefix}${tableName}`").execute().coAwait()
    }
}
