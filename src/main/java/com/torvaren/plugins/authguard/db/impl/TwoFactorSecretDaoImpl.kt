/*
 * Implements two-factor secret storage with MySQL-style statements on one table whose primary key
 * is userId, so each user has at most one row. Each method suspends until its statement finishes,
 * through coAwait. The other queries need the table that init creates, and uninstall drops it
 * together with every stored secret.
 */
package com.torvaren.plugins.authguard.db.impl

import com.torvaren.platform.annotation.Dao
import com.torvaren.plugins.authguard.db.dao.TwoFactorSecretDao
import com.torvaren.plugins.authguard.db.model.TwoFactorSecret
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Scope

@Dao
@Lazy
@Scope("singleton")
class TwoFactorSecretDaoImpl : TwoFactorSecretDao() {
    /**
     * IF NOT EXISTS makes a repeated call leave an existing table and its rows as they are.
     * enabled defaults to 0, so a row inserted without it starts disabled.
     */
    override suspend fun init(sqlClient: SqlClient) {
        sqlClient.query(
            """
            CREATE TABLE IF NOT EXISTS `$tablePrefix$tableName` (
                `userId` bigint NOT NULL,
                `secret` varchar(255) NOT NULL,
                `enabled` tinyint(1) NOT NULL DEFAULT 0,
                PRIMARY KEY (`userId`)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
        """
        ).execute().coAwait()
    }

    override suspend fun getByUserId(userId: Long, sqlClient: SqlClient): TwoFactorSecret? {
        val rows = sqlClient.preparedQuery(
            "SELECT ${fields.toTableQuery()} FROM `$tablePrefix$tableName` WHERE `userId` = ?"
        ).execute(Tuple.of(userId)).coAwait()
        // userId is the primary key, so at most one row comes back. firstOrNull gives null when
        // the user has no secret.
        return rows.toEntities().firstOrNull()
    }

    override suspend fun deleteByUserId(userId: Long, sqlClient: SqlClient) {
        sqlClient.preparedQuery("DELETE FROM `$tablePrefix$tableName` WHERE `userId` = ?")
            .execute(Tuple.of(userId)).coAwait()
    }

    /**
     * Tuple values bind in placeholder order, enabled for SET and then userId for WHERE. A user
     * without a row gets no row from this; the update simply matches nothing.
     */
    override suspend fun setEnabled(userId: Long, enabled: Boolean, sqlClient: SqlClient) {
        sqlClient.preparedQuery("UPDATE `$tablePrefix$tableName` SET `enabled` = ? WHERE `userId` = ?")
            .execute(Tuple.of(enabled, userId)).coAwait()
    }

    override suspend fun uninstall(sqlClient: SqlClient) {
        sqlClient.query("DROP TABLE IF EXISTS `$tablePrefix$tableName`").execute().coAwait()
    }
}
