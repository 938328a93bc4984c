// Stand-in for the web platform's user row (`${prefix}user`).
package com.torvaren.platform.db.model

import com.torvaren.platform.auth.PermissionManager
import com.torvaren.platform.db.DBEntity

open class User(
    val id: Long = -1,
    val username: String = "",
    val email: String? = null,
    val registeredIp: String = "",
    val registerDate: Long = System.currentTimeMillis(),
    val lastLoginDate: Long = 0,
    val emailVerified: Boolean = false,
    val banned: Boolean = false,
    val canCreateTicket: Boolean = true,
    val lastActivityTime: Long = 0,
    val lastPanelActivityTime: Long = 0,
    val localeCode: String? = null,
    val mcUuid: String? = null,
    val permissionGroupId: Long = PermissionManager.PLAYER_GROUP_ID,
) : DBEntity()
