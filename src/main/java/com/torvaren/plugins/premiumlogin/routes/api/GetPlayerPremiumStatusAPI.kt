/*
 * Serves a player's stored premium status by username as a GET endpoint. The path parameter is
 * validated as a string and looked up through PlayerPremiumStatusDao. The stored row's fields are
 * copied into a JSON map. When no row exists, a default map is returned instead, so callers always
 * receive the same six keys.
 */
package com.torvaren.plugins.premiumlogin.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

@Endpoint
class GetPlayerPremiumStatusAPI(
    private val plugin: PremiumLoginPlugin,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao
) : Api() {
    override val paths = listOf(
        Path("/api/premium-login/player/:username", RouteType.GET)
    )

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(
                Parameters.param("username", Schemas.stringSchema())
            )
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        val username = getParameters(context).pathParameter("username").getString()
        val sqlClient = getSqlClient()

        // Returns null when no row matches; how names are matched is decided by the DAO.
        val status = playerPremiumStatusDao.getByPlayerName(username, sqlClient)

        val result = if (status != null) {
            JsonObject()
                .put("accountType", status.accountType)
                .put("source", status.source)
                .put("lastUpdated", status.lastUpdated)
                .put("playerUuid", status.playerUuid)
                .put("playerName", status.playerName)
                .put("premiumLinked", status.premiumLinked)
        } else {
            // Default for unknown players: accountType AUTO, empty source and UUID, lastUpdated 0
            // and premiumLinked false. The requested username is echoed back so the response still
            // identifies the player.
            JsonObject()
                .put("accountType", "AUTO")
                .put("source", "")
                .put("lastUpdated", 0L)
                .put("playerUuid", "")
                .put("playerName", username)
                .put("premiumLinked", false)
        }

        // The JsonObject's backing map becomes the response payload.
        return Successful(result.map)
    }
}
