/*
 * Annotated PanelPermission subclass with no members of its own, passing fa-shield-alt to its base
 * constructor.
 */
package com.torvaren.plugins.premiumlogin.permission

import com.torvaren.platform.annotation.PermissionDefinition
import com.torvaren.platform.auth.PanelPermission

@PermissionDefinition
class ManagePremiumStatusPermission : PanelPermission("fa-shield-alt")
