/*
 * An Error subtype constructed with 403 and holding no state.
 */
package com.torvaren.plugins.authguard.error

import com.torvaren.platform.model.Error

class TwoFactorRequired : Error(403)
