// Stand-in for the web platform's user DAO (`${prefix}user`): the members the plugins and the
// host's own routes call.
package com.torvaren.platform.db.dao

import com.torvaren.platform.db.Dao
import com.torvaren.platform.db.model.User
import com.torvaren.platform.auth.PasswordHash
import com.torvaren.platform.auth.PermissionManager
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.mysqlclient.MySQLClient
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple

class UserDao : Dao<User>(User::class.java) {
    private val table get() = "`${tablePrefix}user`"

    private suspend fun getBy(column: String, value: Any, sqlClient: SqlClient): User? =
        sqlClient.preparedQuery("SELECT ${fields.toTableQuery()} FROM $table WHERE `$column` = ?")
            .execute(Tuple.of(value)).coAwait().toEntities().firstOrNull()

    /** Stores the user with the password hashed; [admin] puts the user in the admin group. Returns the new id. */
    suspend fun add(user: User, password: String?, sqlClient: SqlClient, admin: Boolean = false): Long {
        val rows = sqlClient.preparedQuery(
            "INSERT INTO $table (`username`, `email`, `password`, `registeredIp`, `registerDate`, `emailVerified`, `mcUuid`, `permissionGroupId`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
        ).execute(
            Tuple.from(
                listOf(user.username, user.email, password?.let { PasswordHash.hash(it) }, user.registeredIp,
                    user.registerDate, if (user.emailVerified) 1 else 0, user.mcUuid, if (admin) PermissionManager.ADMIN_GROUP_ID else user.permissionGroupId)
            )
        ).coAwait()
        return rows.property(MySQLClient.LAST_INSERTED_ID)
    }

    suspend fun getById(id: Long, sqlClient: SqlClient): User? = getBy("id", id, sqlClient)

    suspend fun getByUsername(username: String, sqlClient: SqlClient): User? = getBy("username", username, sqlClient)

    suspend fun getByEmail(email: String, sqlClient: SqlClient): User? = getBy("email", email, sqlClient)

    suspend fun getByMcUuid(mcUuid: String, sqlClient: SqlClient): User? = getBy("mcUuid", mcUuid, sqlClient)

    suspend fun getUserIdFromUsername(username: String, sqlClient: SqlClient): Long? = getByUsername(username, sqlClient)?.id

    suspend fun getUsernameFromUserId(userId: Long, sqlClient: SqlClient): String? = getById(userId, sqlClient)?.username

    suspend fun getUsernameByListOfId(ids: List<Long>, sqlClient: SqlClient): Map<Long, String> {
        if (ids.isEmpty()) return emptyMap()
        val rows = sqlClient.preparedQuery("SELECT `id`, `username` FROM $table WHERE `id` IN (${ids.joinToString(", ") { "?" }})")
            .execute(Tuple.from(ids)).coAwait()
        return rows.associate { it.getLong("id") to it.getString("username") }
    }

    suspend fun existsByUsername(username: String, sqlClient: SqlClient): Boolean = getByUsername(username, sqlClient) != null

    suspend fun isLoginCorrect(username: String, password: String, sqlClient: SqlClient): Boolean {
        val user = getByUsername(username, sqlClient) ?: return false
        return PasswordHash.verify(password, getPasswordHash(user.id, sqlClient))
    }

    suspend fun getPasswordHash(userId: Long, sqlClient: SqlClient): String? =
        sqlClient.preparedQuery("SELECT `password` FROM $table WHERE `id` = ?").execute(Tuple.of(userId)).coAwait()
            .firstOrNull()?.getString("password")

    suspend fun setUsernameById(id: Long, username: String, sqlClient: SqlClient) = set(id, "username", username, sqlClient)

    suspend fun setMcUuidById(id: Long, mcUuid: String, sqlClient: SqlClient) = set(id, "mcUuid", mcUuid, sqlClient)

    suspend fun updateLastLoginDate(id: Long, sqlClient: SqlClient) = set(id, "lastLoginDate", System.currentTimeMillis(), sqlClient)

    private suspend fun set(id: Long, column: String, value: Any, sqlClient: SqlClient) {
        sqlClient.preparedQuery("UPDATE $table SET `$column` = ? WHERE `id` = ?").execute(Tuple.of(value, id)).coAwait()
    }

    suspend fun deleteById(id: Long, sqlClient: SqlClient) {
        sqlClient.preparedQuery("DELETE FROM $table WHERE `id` = ?").execute(Tuple.of(id)).coAwait()
    }
}
