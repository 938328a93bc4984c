/*
 * An Error subtype built with 403, with no fields or methods.
 */
package com.torvaren.plugins.authguard.error

import com.torvaren.platform.model.Error

class MagicLoginLinkExpired : Error(403)
