package com.torvaren.plugins.countdowntimer.config

/**
 * Layout of the countdown digits; the config defaults to SIMPLE.
 */
enum class CountdownStyle {
    SIMPLE,     // Default vertical
    BOXED,      // Each value in a box
    CIRCULAR,   // Circular progress rings
    MINIMAL,    // Small, clean horizontal
    SEPARATED   // Full size with / separators
}
