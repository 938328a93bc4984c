package com.torvaren.plugins.countdowntimer.config

/**
 * Where the countdown appears; the config defaults to COVER.
 */
enum class DisplayMode {
    COVER,    // Full page overlay with opaque background
    PAGE,     // Accessible as a page (/countdown)
    SIDEBAR   // Small sidebar widget
}
