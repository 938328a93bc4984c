/*
 * Server event reply carrying a success flag and an error text that is null by default.
 */
package com.torvaren.plugins.premiumlogin.event.server

import com.torvaren.platform.server.ServerEventResponse

data class UpdatePlayerPremiumStatusEventResponse(
    val success: Boolean,
    val error: String? = null
) : ServerEventResponse()
