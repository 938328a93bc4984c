/*
 * An Error subtype that passes 403 to its parent and adds nothing.
 */
package com.torvaren.plugins.authguard.error

import com.torvaren.platform.model.Error

class CaptchaVerificationFailed : Error(403)
