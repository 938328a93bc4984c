/*
 * Serves one player's premium login status to the panel. It validates the username path parameter
 * and checks the license. It confirms the user exists, then returns the stored status record or a
 * default object with the same keys.
 */
package com.torvaren.plugins.premiumlogin.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.NotFound
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.license.LicenseGuard
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

/**
 * Returns the Premium Login status for a specific player.
 * GET /api/panel/premium-login/player/:username
 */
@Endpoint
class PanelGetPlayerPremiumStatusAPI(
    private val plugin: PremiumLoginPlugin,
    private val playerPremiumStatusDao: PlayerPremiumStatusDao
) : PanelApi() {

    override val paths = listOf(
        Path("/api/panel/premium-login/player/:username", RouteType.GET)
    )

    /**
     * Lazy, so the bean is looked up in the plugin's application context on first use in handle,
     * not when the endpoint is built.
     */
    private val databaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }

    /**
     * Declares username as a string path parameter; handle reads it back by the same name.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(Parameters.param("username", Schemas.stringSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // Runs before any parameter or database work.
        LicenseGuard.assert(plugin)

        val parameters = getParameters(context)
        val username = parameters.pathParameter("username").string

        // Both lookups receive the same SQL client, passed as this inside run.
        return getSqlClient().run {
            // Only checks that the user exists; the id itself is not needed
            databaseManager.userDao.getUserIdFromUsername(username, this) ?: throw NotFound()
            // Null here means the user exists but has no stored premium status.
            val status = playerPremiumStatusDao.getByPlayerName(username, this)

            // With no record, defaults are used: accountType AUTO, empty source and playerUuid,
            // lastUpdated 0, premiumLinked false. Either branch yields the same five keys, and map
            // hands the backing Map to Successful.
            Successful(
                (status?.let {
                    JsonObject()
                        .put("accountType", it.accountType)
                        .put("source", it.source)
                        .put("lastUpdated", it.lastUpdated)
                        .put("playerUuid", it.playerUuid)
                        .put("premiumLinked", it.premiumLinked)
                } ?: JsonObject()
                    .put("accountType", "AUTO")
                    .put("source", "")
                    .put("lastUpdated", 0L)
                    .put("playerUuid", "")
                    .put("premiumLinked", false)).map
            )
        }
    }
}
