package com.torvaren.plugins.premiumlogin.config

import com.torvaren.platform.api.config.PluginConfig

/**
 * Plugin settings with defaults: AUTO account type, Microsoft login and debug logging off, empty
 * Microsoft credential strings. version, default 1, goes to PluginConfig.
 */
class PremiumLoginConfig(
    val defaultAccountType: AccountType = AccountType.AUTO,
    val microsoftLoginEnabled: Boolean = false,
    val microsoftClientId: String = "",
    val microsoftClientSecret: String = "",
    val microsoftRedirectUri: String = "",
    val debugLogging: Boolean = false,
    version: Int = 1,
) : PluginConfig(version = version)
