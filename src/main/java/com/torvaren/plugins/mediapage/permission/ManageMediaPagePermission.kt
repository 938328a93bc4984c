/*
 * Defines a panel permission for managing media pages, marked with PermissionDefinition and given
 * an icon class string.
 */
package com.torvaren.plugins.mediapage.permission

import com.torvaren.platform.annotation.PermissionDefinition
import com.torvaren.platform.auth.PanelPermission

@PermissionDefinition
class ManageMediaPagePermission : PanelPermission(
    "fa-photo-film"
)
