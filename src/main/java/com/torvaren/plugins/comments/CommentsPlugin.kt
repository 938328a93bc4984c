/*
 * Starts the comments plugin. It builds a config manager for CommentsConfig and registers it as a
 * singleton under the PluginConfigManager class name, then has the shared PluginDatabaseManager
 * initialize the plugin's database. Uninstall hands the removal back to that same manager.
 */
package com.torvaren.plugins.comments

import com.torvaren.platform.api.PanoPlugin
import com.torvaren.platform.api.PluginDatabaseManager
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.plugins.comments.config.CommentsConfig

class CommentsPlugin : PanoPlugin() {
    private val pluginDatabaseManager by lazy {
        applicationContext.getBean(PluginDatabaseManager::class.java)
    }

    override suspend fun onStart() {
        logger.info("Starting...")

        val configManager = PluginConfigManager(this, CommentsConfig::class.java)
        pluginBeanContext.beanFactory.registerSingleton(PluginConfigManager::class.java.name, configManager)

        pluginDatabaseManager.initialize(this)

        logger.info("Started!")
    }

    override suspend fun onEnable() {
        logger.info("Enabled!")
    }

    override suspend fun onUninstall() {
        logger.info("Uninstalling...")
        pluginDatabaseManager.uninstall(this)
    }
}
