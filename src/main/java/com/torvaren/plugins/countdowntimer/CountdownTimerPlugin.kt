/*
 * Lifecycle class for the countdown timer plugin. On start it checks the license, registers a
 * config manager for CountdownTimerConfig in the plugin's bean context, and creates the uploads
 * folder under the plugin data folder. verifyLicense repeats the same license check, and uninstall
 * deletes the uploads folder with everything in it.
 */
package com.torvaren.plugins.countdowntimer

import com.torvaren.platform.api.PanoPlugin
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import com.torvaren.plugins.license.PluginLicenseClient
import java.io.File

class CountdownTimerPlugin : PanoPlugin() {

    /**
     * Resolved on first access, so pluginDataFolder must already be usable when this is first
     * read.
     */
    val uploadsDir: File by lazy { File(pluginDataFolder, "uploads") }

    /** Whether [file] lies inside [uploadsDir]: a stored name such as "../x" leads out of it. */
    fun isInUploads(file: File): Boolean = file.canonicalPath.startsWith(uploadsDir.canonicalPath + File.separator)

    private val licenseClient by lazy { PluginLicenseClient(this) }

    override suspend fun onStart() {
        // The license check runs first, so if it throws, nothing is registered and no folder is
        // created.
        licenseClient.requireValidLicense()

        logger.info("Starting Countdown Timer Plugin...")

        val configManager = PluginConfigManager(this, CountdownTimerConfig::class.java)

        // Registered under PluginConfigManager's class name, so lookups by that name get this
        // instance.
        pluginBeanContext.beanFactory.registerSingleton(
            PluginConfigManager::class.java.name,
            configManager
        )

        if (!uploadsDir.exists()) {
            uploadsDir.mkdirs()
        }
    }

    override suspend fun verifyLicense() {
        licenseClient.requireValidLicense()
    }

    override suspend fun onEnable() {
        logger.info("Enabled Countdown Timer Plugin!")
    }

    override suspend fun onUninstall() {
        logger.info("Uninstalling Countdown Timer Plugin...")

        if (uploadsDir.exists()) {
            uploadsDir.deleteRecursively()
        }
    }
}
