/*
 * Declares an annotated panel permission that passes the hourglass icon name to its
 * PanelPermission parent.
 */
package com.torvaren.plugins.countdowntimer.permission

import com.torvaren.platform.annotation.PermissionDefinition
import com.torvaren.platform.auth.PanelPermission

@PermissionDefinition
class ManageCountdownTimerPermission : PanelPermission("fa-hourglass-half")
