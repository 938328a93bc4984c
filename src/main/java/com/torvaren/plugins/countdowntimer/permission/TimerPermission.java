/*
 * Defines a panel permission, marked with PermissionDefinition, whose constructor passes a fixed
 * Font Awesome class name to PanelPermission.
 */
package com.torvaren.plugins.countdowntimer.permission;

import com.torvaren.platform.annotation.PermissionDefinition;
import com.torvaren.platform.auth.PanelPermission;

@PermissionDefinition
public final class TimerPermission extends PanelPermission {
    public TimerPermission() {
        super("fa-hourglass-half");
    }
}
