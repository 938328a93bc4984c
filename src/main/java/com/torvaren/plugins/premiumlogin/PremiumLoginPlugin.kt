/*
 * Starts the plugin once platform setup is done, then serves two premium-status server events.
 * startPlugin returns early if it already ran or setup is unfinished, so it can be called again
 * later. Otherwise it registers a config manager and a Microsoft OAuth service as singletons in
 * the plugin bean context, initializes the plugin database, then builds both event handlers around
 * a DAO taken from that context. onDisable unregisters the handlers and clears the started flag.
 * onUninstall unregisters them and uninstalls the plugin database.
 */
package com.torvaren.plugins.premiumlogin

import com.torvaren.platform.api.PanoPlugin
import com.torvaren.platform.api.PluginDatabaseManager
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.server.ServerManager
import com.torvaren.platform.setup.SetupManager
import com.torvaren.plugins.premiumlogin.config.PremiumLoginConfig
import com.torvaren.plugins.premiumlogin.db.dao.PlayerPremiumStatusDao
import com.torvaren.plugins.premiumlogin.event.server.GetPlayerPremiumStatusEvent
import com.torvaren.plugins.premiumlogin.event.server.UpdatePlayerPremiumStatusEvent
import com.torvaren.plugins.premiumlogin.service.MicrosoftOAuthService
import io.vertx.core.Vertx

class PremiumLoginPlugin : PanoPlugin() {
    /**
     * Resolved on first access, not at construction.
     */
    private val pluginDatabaseManager by lazy {
        applicationContext.getBean(PluginDatabaseManager::class.java)
    }

    private val setupManager by lazy {
        applicationContext.getBean(SetupManager::class.java)
    }

    private val serverManager by lazy {
        applicationContext.getBean(ServerManager::class.java)
    }

    private val databaseManager by lazy {
        applicationContext.getBean(DatabaseManager::class.java)
    }

    /**
     * Set by startPlugin and cleared by onDisable, so a later startPlugin call after a disable
     * runs the full setup again.
     */
    private var isInitialized = false

    /**
     * Assigned only in registerServerEvents; unregisterServerEvents checks isInitialized before
     * using it.
     */
    private lateinit var getPlayerPremiumStatusEvent: GetPlayerPremiumStatusEvent

    private lateinit var updatePlayerPremiumStatusEvent: UpdatePlayerPremiumStatusEvent

    override suspend fun onStart() {
        logger.info("Starting...")

        startPlugin()
    }

    internal suspend fun startPlugin() {
        if (isInitialized) return

        // Returns without setting the flag, so a later call can still complete the start once
        // setup is done.
        if (!setupManager.isSetupDone()) {
            logger.info("Setup is not finished, waiting for setup completion...")
            return
        }

        // Set before any setup step runs.
        isInitialized = true

        // 1. Config manager
        val configManager = PluginConfigManager(this, PremiumLoginConfig::class.java)
        pluginBeanContext.beanFactory.registerSingleton(PluginConfigManager::class.java.name, configManager)

        // 2. Microsoft OAuth service — needs config + vertx
        val vertx = applicationContext.getBean(Vertx::class.java)
        val oauthService = MicrosoftOAuthService(configManager, vertx)
        pluginBeanContext.beanFactory.registerSingleton(MicrosoftOAuthService::class.java.name, oauthService)

        // 3. Plugin database
        pluginDatabaseManager.initialize(this)

        // 4. WebSocket event handlers
        registerServerEvents()

        logger.info("Started!")
    }

    private fun registerServerEvents() {
        val playerPremiumStatusDao = pluginBeanContext.getBean(PlayerPremiumStatusDao::class.java)

        // Both handlers share one DAO instance and the platform DatabaseManager.
        getPlayerPremiumStatusEvent = GetPlayerPremiumStatusEvent(databaseManager, playerPremiumStatusDao)
        updatePlayerPremiumStatusEvent = UpdatePlayerPremiumStatusEvent(databaseManager, playerPremiumStatusDao)

        serverManager.registerEvent(getPlayerPremiumStatusEvent)
        serverManager.registerEvent(updatePlayerPremiumStatusEvent)

        logger.info("Registered WebSocket event handlers: GET_PLAYER_PREMIUM_STATUS, UPDATE_PLAYER_PREMIUM_STATUS")
    }

    private fun unregisterServerEvents() {
        // The isInitialized checks keep this from throwing if the handlers were never created.
        if (::getPlayerPremiumStatusEvent.isInitialized) {
            serverManager.unregisterEvent(getPlayerPremiumStatusEvent)
        }
        if (::updatePlayerPremiumStatusEvent.isInitialized) {
            serverManager.unregisterEvent(updatePlayerPremiumStatusEvent)
        }

        logger.info("Unregistered WebSocket event handlers.")
    }

    override suspend fun onEnable() {
        logger.info("Enabled!")
    }

    override suspend fun onDisable() {
        unregisterServerEvents()
        isInitialized = false
    }

    override suspend fun onUninstall() {
        logger.info("Uninstalling...")

        unregisterServerEvents()

        pluginDatabaseManager.uninstall(this)
    }
}
