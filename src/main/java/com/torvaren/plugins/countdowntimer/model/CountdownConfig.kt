/*
 * Holds the settings of a countdown page: timing, texts, colors, layout and which time units to
 * show. Every property is read-only and has a default, so a no-argument constructor gives a
 * disabled countdown with targetTime 0, cover placement and the dark theme.
 */
package com.torvaren.plugins.countdowntimer.model

import com.torvaren.platform.api.config.PluginConfig

/**
 * version is a plain constructor parameter rather than a property and is only passed on to
 * PluginConfig.
 */
class CountdownConfig(
    val enabled: Boolean = false,
    val targetTime: Long = 0,
    val title: String = "We're launching soon!",
    val description: String = "Our website is getting ready. Stay tuned!",
    val style: Placement = Placement.COVER,
    val theme: ThemeStyle = ThemeStyle.DARK,

    // Colors
    val textColor: String = "#000000",
    val backgroundColor: String = "#ffffff",
    val primaryColor: String = "#667eea",
    val secondaryColor: String = "#764ba2",

    val backgroundImage: String = "",
    val showLogo: Boolean = true,
    val size: String = "MEDIUM",

    val showProgress: Boolean = false,
    val layout: DisplayStyle = DisplayStyle.SIMPLE,
    val hiddenElements: List<Visibility> = listOf(Visibility.HIDE),
    val progressMode: String = "NONE",
    val path: String = "/countdown",
    val showDays: Boolean = true,
    val customCss: String = "",
    val showHours: Boolean = true,
    val showMinutes: Boolean = false,
    val visiblePages: String = "ALL",

    version: Int = 1,
) : PluginConfig(version)
