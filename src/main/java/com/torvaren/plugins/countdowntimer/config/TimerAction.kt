package com.torvaren.plugins.countdowntimer.config

/**
 * What happens when the countdown ends; actions defaults to HIDE alone.
 */
enum class TimerAction {
    HIDE    // Hide the countdown (default)
}
