package com.torvaren.plugins.authguard.db.model

import com.torvaren.platform.db.DBEntity

/**
 * One row per user: the base32 TOTP secret, enabled once the user confirmed a code.
 */
open class TwoFactorSecret(
    val userId: Long = -1,
    val secret: String = "",
    val enabled: Boolean = false
) : DBEntity()
