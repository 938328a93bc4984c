// Stand-in for the web platform's permission manager: permission groups and their permission
// nodes (`${prefix}permission_group`, `${prefix}permission_group_perms`). The admin group holds all.
package com.torvaren.platform.auth

import com.torvaren.platform.db.DatabaseManager
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.Tuple

class PermissionManager(private val databaseManager: DatabaseManager) {
    companion object {
        const val ADMIN_GROUP_ID = 1L
        const val PLAYER_GROUP_ID = 2L
    }

    data class PermissionGroup(val id: Long, val name: String, val displayName: String)

    private val prefix get() = databaseManager.tablePrefix

    private suspend fun groupIdOf(userId: Long): Long? =
        databaseManager.sqlClient.preparedQuery("SELECT `permissionGroupId` FROM `${prefix}user` WHERE `id` = ?")
            .execute(Tuple.of(userId)).coAwait().firstOrNull()?.getLong("permissionGroupId")

    suspend fun getPermissionGroup(userId: Long): PermissionGroup? {
        val groupId = groupIdOf(userId) ?: return null
        return databaseManager.sqlClient.preparedQuery("SELECT `id`, `name`, `displayName` FROM `${prefix}permission_group` WHERE `id` = ?")
            .execute(Tuple.of(groupId)).coAwait().firstOrNull()
            ?.let { PermissionGroup(it.getLong("id"), it.getString("name"), it.getString("displayName")) }
    }

    suspend fun getPermissionsOfGroup(groupId: Long): List<String> =
        databaseManager.sqlClient.preparedQuery("SELECT `permission` FROM `${prefix}permission_group_perms` WHERE `permissionGroupId` = ?")
            .execute(Tuple.of(groupId)).coAwait().map { it.getString("permission") }

    suspend fun hasPermissionNode(userId: Long, node: String): Boolean {
        val groupId = groupIdOf(userId) ?: return false
        return groupId == ADMIN_GROUP_ID || node in getPermissionsOfGroup(groupId)
    }

    /** Panel access: the admin group, or a group that holds any permission. */
    suspend fun hasPanelAccess(userId: Long): Boolean {
        val groupId = groupIdOf(userId) ?: return false
        return groupId == ADMIN_GROUP_ID || getPermissionsOfGroup(groupId).isNotEmpty()
    }

    suspend fun addPermission(groupId: Long, permission: String) {
        databaseManager.sqlClient.preparedQuery("INSERT IGNORE INTO `${prefix}permission_group_perms` (`permissionGroupId`, `permission`) VALUES (?, ?)")
            .execute(Tuple.of(groupId, permission)).coAwait()
    }
}
