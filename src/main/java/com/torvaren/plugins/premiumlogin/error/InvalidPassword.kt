/*
 * Signals an invalid password; passes 403 to the platform Error constructor.
 */
package com.torvaren.plugins.premiumlogin.error

import com.torvaren.platform.model.Error

class InvalidPassword : Error(403)
