package com.torvaren.plugins.premiumlogin.config

/**
 * Declares five status sources as a plain enum with no fields.
 */
enum class StatusSource {
    PANEL,
    SERVER,
    FASTLOGIN,
    USER,
    MICROSOFT
}
