/*
 * Answers a server's request for a player's premium status by looking the player up by name
 * through the DAO. If a stored record is found, its fields are copied into the response. Otherwise
 * a fallback response echoes the requested name, with an empty UUID and source and lastUpdated set
 * to 0.
 */
package com.torvaren.plugins.premiumlogin.event.server

import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.Server
import com.torvaren.platform.server.ServerEvent
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao

class GetPlayerPremiumStatusEvent(
    private val databaseManager: DatabaseManager,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao
) : ServerEvent<GetPlayerPremiumStatusEventRequest, GetPlayerPremiumStatusEventResponse>() {
    override suspend fun handle(request: GetPlayerPremiumStatusEventRequest, server: Server): GetPlayerPremiumStatusEventResponse {
        val sqlClient = databaseManager.getSqlClient()
        val status = playerPremiumStatusDao.getByPlayerName(request.playerName, sqlClient)
        return if (status != null) {
            GetPlayerPremiumStatusEventResponse(
                playerName = status.playerName,
                playerUuid = status.playerUuid,
                accountType = status.accountType,
                source = status.source,
                lastUpdated = status.lastUpdated
            )
        } else {
            // Fallback for a name with no record; accountType AUTO matches the entity's default.
            GetPlayerPremiumStatusEventResponse(
                playerName = request.playerName,
                playerUuid = "",
                accountType = "AUTO",
                source = "",
                lastUpdated = 0
            )
        }
    }
}
