/*
 * Carries the player name that a server asks premium status for.
 */
package com.torvaren.plugins.premiumlogin.event.server

import com.torvaren.platform.server.ServerEventRequest

data class GetPlayerPremiumStatusEventRequest(
    val playerName: String = ""
) : ServerEventRequest()
