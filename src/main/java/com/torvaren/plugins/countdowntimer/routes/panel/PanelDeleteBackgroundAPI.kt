/*
 * Panel DELETE route that removes the custom background image. After the permission check it reads
 * backgroundImage from the config, deletes that file when it exists and passes isInUploads, then
 * saves backgroundImage as an empty string and writes an activity log entry. The config is cleared
 * whether or not a file was found or deleted, because the return value of delete is not checked.
 */
package com.torvaren.plugins.countdowntimer.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.countdowntimer.CountdownTimerPlugin
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import com.torvaren.plugins.countdowntimer.log.UpdatedCountdownTimerConfigLog
import com.torvaren.plugins.countdowntimer.permission.ManageCountdownTimerPermission
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import java.io.File

/**
 * Deletes the custom background image.
 */
@Endpoint
class PanelDeleteBackgroundAPI(private val plugin: CountdownTimerPlugin) : PanelApi() {

    override val paths = listOf(Path("/api/panel/countdown-timer/background", RouteType.DELETE))

    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CountdownTimerConfig>
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository).build()
    }

    override suspend fun handle(routingContext: RoutingContext): Result {
        // Runs before any file or config change and before the user id is read for the log.
        authProvider.requirePermission(
            ManageCountdownTimerPermission(),
            routingContext
        )

        val config = configManager.getConfig()
        val filename = config.backgroundImage

        // Delete file if it exists
        if (filename.isNotBlank()) {
            val file = File(plugin.uploadsDir, filename)
            // The file must both exist and pass isInUploads before it is deleted.
            if (file.exists() && plugin.isInUploads(file)) {
                file.delete()
            }
        }

        // Update config to remove background reference
        val updateData = JsonObject()
            .put("backgroundImage", "")
        
        // The empty string written here is the value the blank check above and the public
        // background route treat as naming no file.
        configManager.saveConfig(updateData)

        // Log activity
        val userId = authProvider.getUserIdFromRoutingContext(routingContext)
        // The same SQL client serves both the username lookup and the log insert.
        val sqlClient = databaseManager.getSqlClient()
        val userDao = databaseManager.userDao
        
        // A missing username falls back to "Unknown", so the log entry is still written.
        val username = userDao.getUsernameFromUserId(userId, sqlClient) ?: "Unknown"

        databaseManager.panelActivityLogDao.add(
            UpdatedCountdownTimerConfigLog(
                userId = userId,
                username = username,
                pluginId = plugin.pluginId
            ),
            sqlClient
        )

        // Successful carries no body; the caller learns of the new state only by reading the
        // config again.
        return Successful()
    }
}
