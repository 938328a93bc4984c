/*
 * Holds a player's premium status as a platform response.
 */
package com.torvaren.plugins.premiumlogin.mc.core

import com.torvaren.plugins.pano.core.platform.PlatformMessageResponse

/**
 * All fields have defaults; accountType starts as AUTO.
 */
data class GetPlayerPremiumStatusMessage(
    val playerName: String = "",
    val playerUuid: String = "",
    val accountType: String = "AUTO", // PREMIUM, CRACKED, AUTO
    val source: String = "",
    val lastUpdated: Long = 0L
) : PlatformMessageResponse
