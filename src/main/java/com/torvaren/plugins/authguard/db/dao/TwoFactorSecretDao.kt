/*
 * Declares storage for one two-factor secret per user id: set-up and removal of the storage,
 * lookup, deletion and toggling of the enabled flag. Every call runs on the SqlClient its caller
 * supplies.
 */
package com.torvaren.plugins.authguard.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.plugins.authguard.db.model.TwoFactorSecret
import io.vertx.sqlclient.SqlClient

abstract class TwoFactorSecretDao : Dao<TwoFactorSecret>(TwoFactorSecret::class.java) {
    abstract suspend fun init(sqlClient: SqlClient)

    abstract suspend fun uninstall(sqlClient: SqlClient)

    abstract suspend fun getByUserId(userId: Long, sqlClient: SqlClient): TwoFactorSecret?

    abstract suspend fun deleteByUserId(userId: Long, sqlClient: SqlClient)

    abstract suspend fun setEnabled(userId: Long, enabled: Boolean, sqlClient: SqlClient)
}
