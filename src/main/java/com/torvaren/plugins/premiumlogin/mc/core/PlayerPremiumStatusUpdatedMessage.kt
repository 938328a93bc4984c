/*
 * Names a player and account type; the update handler discards blank values.
 */
package com.torvaren.plugins.premiumlogin.mc.core

import com.torvaren.plugins.pano.core.platform.PlatformMessage

data class PlayerPremiumStatusUpdatedMessage(
    val playerName: String = "",
    val accountType: String = "" // PREMIUM, CRACKED, AUTO
) : PlatformMessage
