package com.torvaren.plugins.premiumlogin.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.NotFound
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters.param
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.stringSchema

@Endpoint
class PanelGetPlayerPremiumStatusAPI(
    private val plugin: PremiumLoginPlugin,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao,
) : PanelApi() {
    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    override val paths = listOf(
        Path(
            path = "/api/panel/premium-login/player/:username",
            type = RouteType.GET
        )
    )

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler =
        ValidationHandlerBuilder.create(schemaRepository).pathParameter(
            param(
                "username",
                stringSchema()
            )
        ).build()

    override suspend fun handle(context: RoutingContext): Result {
        val parameters = this.getParameters(context)
        val username = parameters.pathParameter("username").string

        val client = this.getSqlClient()

        // The user must exist before its premium status is looked up
        databaseManager.userDao.getUserIdFromUsername(username, client) ?: run {
            throw NotFound()
        }

        val status = playerPremiumStatusDao.getByPlayerName(username, client)

        // Without a stored status the player is reported with default values
        val data = if (status != null) {
            JsonObject()
                .put("accountType", status.accountType)
                .put("source", status.source)
                .put("lastUpdated", status.lastUpdated)
                .put("playerUuid", status.playerUuid)
                .put("premiumLinked", status.premiumLinked)
        } else {
            JsonObject()
                .put("accountType", "AUTO")
                .put("source", "")
                .put("lastUpdated", 0L)
                .put("playerUuid", "")
                .put("premiumLinked", false)
        }

        return Successful(data.map)
    }
}
