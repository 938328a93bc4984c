/*
 * Starts the media page plugin only after platform setup has finished. startPlugin returns early
 * while setup is pending. Otherwise it sets isInitialized, then initializes the plugin database
 * and the uploads and thumbnails folders, so a second call does nothing. startPlugin is internal,
 * so it can also be called from elsewhere in the module. onDisable clears the flag so a later
 * start initializes again, and uninstall removes the database and both folders.
 */
package com.torvaren.plugins.mediapage

import com.torvaren.platform.api.PanoPlugin
import com.torvaren.platform.api.PluginDatabaseManager
import com.torvaren.platform.setup.SetupManager
import java.io.File

class MediaPagePlugin : PanoPlugin() {
    private val pluginDatabaseManager by lazy {
        applicationContext.getBean(PluginDatabaseManager::class.java)
    }

    private val setupManager by lazy {
        applicationContext.getBean(SetupManager::class.java)
    }

    /**
     * A getter, not a stored value: each read builds a new File from pluginDataFolder.
     */
    val uploadsDir: File get() = File(pluginDataFolder, "uploads")

    val thumbnailsDir: File get() = File(pluginDataFolder, "thumbnails")

    private var isInitialized = false

    override suspend fun onStart() {
        logger.info("Starting...")

        startPlugin()
    }

    internal suspend fun startPlugin() {
        if (isInitialized) return

        if (!setupManager.isSetupDone()) {
            logger.info("Setup is not finished, waiting for setup completion...")
            return
        }

        // The flag is set before initialize runs, so a second call arriving during that work
        // returns at the check above.
        isInitialized = true

        pluginDatabaseManager.initialize(this)

        uploadsDir.mkdirs()
        thumbnailsDir.mkdirs()

        logger.info("Started!")
    }

    override suspend fun onEnable() {
        logger.info("Enabled!")
    }

    override suspend fun onDisable() {
        isInitialized = false
    }

    override suspend fun onUninstall() {
        logger.info("Uninstalling...")

        pluginDatabaseManager.uninstall(this)

        uploadsDir.deleteRecursively()
        thumbnailsDir.deleteRecursively()
    }
}
