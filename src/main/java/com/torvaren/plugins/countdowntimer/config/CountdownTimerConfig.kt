/*
 * Holds the countdown timer plugin's settings as read-only constructor properties, each with a
 * default, so a no-argument instance is disabled, has an end date of 0 and hides when finished.
 * Enums limit the theme, style, display mode and end actions, while logo size, opening effect and
 * cover scope are plain strings whose values are not checked here.
 */
package com.torvaren.plugins.countdowntimer.config

import com.torvaren.platform.api.config.PluginConfig

/**
 * The version parameter is not stored as a property of this class; it is only passed on to the
 * PluginConfig constructor.
 */
class CountdownTimerConfig(
    val enabled: Boolean = false,
    val endDate: Long = 0,
    val title: String = "We're launching soon!",
    val message: String = "Our website is getting ready. Stay tuned!",
    val displayMode: DisplayMode = DisplayMode.COVER,

    // Appearance
    val theme: CountdownTheme = CountdownTheme.DARK,
    val backgroundColor: String = "#000000",
    val textColor: String = "#ffffff",
    val gradientStart: String = "#667eea",
    val gradientEnd: String = "#764ba2",
    val backgroundImage: String = "",

    // Logo
    val showLogo: Boolean = true,
    val logoSize: String = "MEDIUM",

    // Display options
    val showServerIp: Boolean = false,
    val countdownStyle: CountdownStyle = CountdownStyle.SIMPLE,

    // When timer ends
    val actions: List<TimerAction> = listOf(TimerAction.HIDE),

    // Opening effect
    val openingEffect: String = "NONE",

    // Page mode settings
    val pagePath: String = "/countdown",
    val showInNav: Boolean = true,
    val navLinkText: String = "",
    val showAdminLogin: Boolean = true,

    // Cover settings
    val coverDismissable: Boolean = false,
    val coverScope: String = "ALL",

    version: Int = 1
    ) : PluginConfig(version)
