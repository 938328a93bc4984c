package com.torvaren.plugins.premiumlogin.mc.core

import com.torvaren.plugins.pano.core.platform.PlatformRequest

/**
 * Request sent to the Pano Platform API (backend) to update a player's premium status.
 */
class UpdatePlayerPremiumStatusRequest(
    val playerName: String,
    val playerUuid: String,
    val accountType: String,
    val source: String = "SERVER"
) : PlatformRequest()
