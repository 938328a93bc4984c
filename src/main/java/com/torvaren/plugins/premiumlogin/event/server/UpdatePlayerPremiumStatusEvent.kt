/*
 * Handles a game server's request to record a player's account type. It rejects a blank player
 * name, and any account type that matches no AccountType entry, then writes the player's status
 * row keyed by name and answers success. Both validation failures come back as a response with
 * success false and an error text.
 */
package com.torvaren.plugins.premiumlogin.event.server

import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.Server
import com.torvaren.platform.server.ServerEvent
import com.torvaren.plugins.premiumlogin.config.AccountType
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import com.torvaren.plugins.premiumlogin.db.model.PlayerPremiumStatus

class UpdatePlayerPremiumStatusEvent(
    private val databaseManager: DatabaseManager,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao
) : ServerEvent<UpdatePlayerPremiumStatusEventRequest, UpdatePlayerPremiumStatusEventResponse>() {
    override suspend fun handle(request: UpdatePlayerPremiumStatusEventRequest, server: Server): UpdatePlayerPremiumStatusEventResponse {
        if (request.playerName.isBlank()) {
            return UpdatePlayerPremiumStatusEventResponse(success = false, error = "Player name is required.")
        }
        // The match is exact and case-sensitive on the entry's name, so a value in different case
        // is rejected, and the error echoes it back.
        val accountType = AccountType.entries.firstOrNull { it.name == request.accountType }
            ?: return UpdatePlayerPremiumStatusEventResponse(success = false, error = "Invalid account type: ${request.accountType}")

        val sqlClient = databaseManager.getSqlClient()
        // The stored row is looked up by player name, as GetPlayerPremiumStatusEvent does; a game
        // server does not know whether the account is linked, so the row's premiumLinked is kept.
        val existing = playerPremiumStatusDao.getByPlayerName(request.playerName, sqlClient)
        // The request's UUID, name and source, and the resolved type name, are written as given.
        // lastUpdated takes this process's clock in epoch milliseconds. premiumLinked becomes
        // false when no row exists yet.
        playerPremiumStatusDao.upsertByPlayerName(
            PlayerPremiumStatus(
                playerUuid = request.playerUuid,
                playerName = request.playerName,
                accountType = accountType.name,
                source = request.source,
                premiumLinked = existing?.premiumLinked ?: false,
                lastUpdated = System.currentTimeMillis()
            ),
            sqlClient
        )
        return UpdatePlayerPremiumStatusEventResponse(success = true)
    }
}
