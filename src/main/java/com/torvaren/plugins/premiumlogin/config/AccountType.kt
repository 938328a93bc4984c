package com.torvaren.plugins.premiumlogin.config

/**
 * Three account types; PremiumLoginConfig defaults its defaultAccountType to AUTO.
 */
enum class AccountType {
    PREMIUM,
    CRACKED,
    AUTO
}
