/*
 * Panel permission for managing comments, marked @PermissionDefinition and built with fa-comments.
 */
package com.torvaren.plugins.comments.permission

import com.torvaren.platform.annotation.PermissionDefinition
import com.torvaren.platform.auth.PanelPermission

@PermissionDefinition
class ManageCommentsPermission : PanelPermission("fa-comments")
