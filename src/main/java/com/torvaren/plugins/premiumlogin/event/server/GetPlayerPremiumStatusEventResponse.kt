/*
 * Premium status sent back to a server, carrying the stored entity's fields except id and
 * premiumLinked.
 */
package com.torvaren.plugins.premiumlogin.event.server

import com.torvaren.platform.server.ServerEventResponse

data class GetPlayerPremiumStatusEventResponse(
    val playerName: String,
    val playerUuid: String,
    val accountType: String,
    val source: String,
    val lastUpdated: Long
) : ServerEventResponse()
