package com.torvaren.plugins.countdowntimer.config

/**
 * Colour scheme of the countdown; the config defaults to DARK.
 */
enum class CountdownTheme {
    DARK,     // Dark background with light text
    LIGHT,    // Light background with dark text
    BLUR,     // Frosted glass effect
    MINIMAL,  // Clean minimal design
    GRADIENT  // Gradient from two colors
}
