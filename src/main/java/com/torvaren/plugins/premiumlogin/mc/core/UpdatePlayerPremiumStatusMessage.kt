package com.torvaren.plugins.premiumlogin.mc.core

import com.torvaren.plugins.pano.core.platform.PlatformMessageResponse

/**
 * Response from the Pano Platform API (backend) after updating premium status.
 */
data class UpdatePlayerPremiumStatusMessage(
    val success: Boolean = true,
    val error: String? = null
) : PlatformMessageResponse
