/*
 * Declares a second panel permission registered through @PermissionDefinition, differing from the
 * first only in its fa-user-shield icon.
 */
package com.torvaren.plugins.authguard.permission

import com.torvaren.platform.annotation.PermissionDefinition
import com.torvaren.platform.auth.PanelPermission

@PermissionDefinition
class ManagePlayerTwoFactorPermission : PanelPermission(
    icon = "fa-user-shield"
)
