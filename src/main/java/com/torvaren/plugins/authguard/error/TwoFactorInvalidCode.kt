/*
 * An Error subtype fixed to 403 and carrying no extra state.
 */
package com.torvaren.plugins.authguard.error

import com.torvaren.platform.model.Error

class TwoFactorInvalidCode : Error(403)
