/*
 * A platform request identifying a player by name alone.
 */
package com.torvaren.plugins.premiumlogin.mc.core

import com.torvaren.plugins.pano.core.platform.PlatformRequest

class GetPlayerPremiumStatusRequest(val playerName: String) : PlatformRequest()
