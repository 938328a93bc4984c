/*
 * Server event request naming a player by name and UUID, with an account type; every field has a
 * default, and source defaults to SERVER.
 */
package com.torvaren.plugins.premiumlogin.event.server

import com.torvaren.platform.server.ServerEventRequest

data class UpdatePlayerPremiumStatusEventRequest(
    val playerName: String = "",
    val playerUuid: String = "",
    val accountType: String = "",
    val source: String = "SERVER"
) : ServerEventRequest()
