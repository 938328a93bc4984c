/*
 * Accepts one image upload from the panel, stores it as the countdown timer's background in the
 * plugin's uploads directory, and records who changed it. The body handler caps requests at 5 MB
 * and discards temporary upload files when the request ends, and the validation handler rejects
 * requests without a body. In handle, the permission check comes first, then the upload count,
 * type and size checks. Only after those pass does it delete the previous background named in the
 * config, copy the new file under a generated name, save that name to the config and add a panel
 * activity log entry.
 */
package com.torvaren.plugins.countdowntimer.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.BadRequest
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.countdowntimer.CountdownTimerPlugin
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import com.torvaren.plugins.countdowntimer.log.UpdatedCountdownTimerConfigLog
import com.torvaren.plugins.countdowntimer.permission.ManageCountdownTimerPermission
import io.vertx.core.Handler
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.ext.web.validation.RequestPredicate
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import java.io.File

/**
 * Panel API for uploading background images to the countdown timer.
 */
@Endpoint
class PanelUploadBackgroundAPI(
    private val plugin: CountdownTimerPlugin,
) : PanelApi() {

    /**
     * Registers a single POST route, which the upload handler below serves.
     */
    override val paths = listOf(Path("/api/panel/countdown-timer/background", RouteType.POST))

    /**
     * Both beans are looked up from the application context on first use, not at construction.
     */
    private val authProvider by lazy { plugin.applicationContext.getBean(AuthProvider::class.java) }
    private val databaseManager by lazy { plugin.applicationContext.getBean(DatabaseManager::class.java) }

    // The config manager comes from the plugin's own bean context, while the other beans
    // come from the application context.
    @Suppress("UNCHECKED_CAST")
    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CountdownTimerConfig>
    }

    /**
     * Temporary upload files are deleted when the request ends, so the copy into the uploads
     * directory must happen inside handle.
     */
    override fun bodyHandler(): Handler<RoutingContext> = BodyHandler.create()
        .setDeleteUploadedFilesOnEnd(true)
        .setBodyLimit(5 * 1024 * 1024L) // 5 MB limit

    /**
     * Throws BadRequest only when no failure was recorded on the context; a recorded failure makes
     * it return without throwing.
     */
    override suspend fun getFailureHandler(ctx: RoutingContext) {
        if (ctx.failure() == null) {
            throw BadRequest()
        }
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler = ValidationHandlerBuilder
        .create(schemaRepository)
        .predicate(RequestPredicate.BODY_REQUIRED)
        .build()

    override suspend fun handle(ctx: RoutingContext): Result {
        authProvider.requirePermission(ManageCountdownTimerPermission(), ctx)

        val uploads = ctx.fileUploads()

        // Zero uploads or more than one upload are both rejected.
        if (uploads.size != 1) {
            throw BadRequest()
        }

        val file = uploads.first()

        // Validate content type
        val validContentTypes = listOf("image/webp", "image/jpeg", "image/png", "image/gif")

        // The content type is compared by exact string match against the four allowed values.
        if (file.contentType() !in validContentTypes) {
            throw BadRequest()
        }

        // Validate file size (max 5 MB)
        if (file.size() > 5 * 1024 * 1024L) {
            throw BadRequest()
        }

        // Delete old background image
        val oldBgImage = configManager.config.backgroundImage

        // A blank name means no previous image exists, so no deletion is attempted. The
        // isInUploads check limits deletion to files inside the uploads directory.
        if (oldBgImage.isNotBlank()) {
            val oldFile = File(plugin.uploadsDir, oldBgImage)

            if (oldFile.exists() && plugin.isInUploads(oldFile)) {
                oldFile.delete()
            }
        }

        // Generate unique filename
        val extension = when (file.contentType()) {
            "image/webp" -> "webp"
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            else -> throw BadRequest()
        }
        // For a PNG uploaded when the clock reads 1700000000000 ms, this gives
        // "bg-1700000000000.png". Two uploads with the same type in the same millisecond produce
        // the same name.
        val fileName = "bg-${System.currentTimeMillis()}.$extension"

        // Copy uploaded file to uploads directory
        val destFile = File(plugin.uploadsDir, fileName)
        // overwrite = true lets a file of the same name be replaced rather than making the copy
        // fail.
        File(file.uploadedFileName()).copyTo(destFile, overwrite = true)

        // Update config
        val json = JsonObject().put("backgroundImage", fileName)

        configManager.saveConfig(json)

        // Log activity
        val userId = authProvider.getUserIdFromRoutingContext(ctx)
        val sqlClient = databaseManager.getSqlClient()
        // If no username is found for the user id, the log records "Unknown".
        val username = databaseManager.userDao.getUsernameFromUserId(userId, sqlClient) ?: "Unknown"

        databaseManager.panelActivityLogDao.add(
            UpdatedCountdownTimerConfigLog(userId, username, plugin.pluginId),
            sqlClient,
        )

        // Returns the stored file name so the client can refer to the new background.
        return Successful(mapOf("backgroundImage" to fileName))
    }
}
