/*
 * Serves the single background image that the plugin config names over a public GET route. handle
 * reads the fileName path parameter, accepts it only when it equals config.backgroundImage,
 * resolves it against plugin.uploadsDir and streams it with a long cache lifetime. A name
 * mismatch, a file absent from disk or a failed isInUploads check ends the response with 404.
 * Every path writes the response directly and returns null.
 */
package com.torvaren.plugins.countdowntimer.routes

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.util.MimeTypeUtil
import com.torvaren.plugins.countdowntimer.CountdownTimerPlugin
import com.torvaren.plugins.countdowntimer.config.CountdownTimerConfig
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import io.vertx.kotlin.coroutines.coAwait
import java.io.File

/**
 * Serves the uploaded background image to the public client.
 */
@Endpoint
class GetCountdownTimerBackgroundAPI(private val plugin: CountdownTimerPlugin) : Api() {

    /**
     * Resolved from the plugin bean context on first use rather than at construction, with an
     * unchecked cast to the CountdownTimerConfig manager.
     */
    private val configManager by lazy {
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<CountdownTimerConfig>
    }

    companion object {
        /**
         * 604800 seconds is 7 × 24 × 3600, sent as max-age in Cache-Control.
         */
        private const val CACHE_MAX_AGE = 604800 // 1 week
    }

    override val paths = listOf(
        Path(
            "/api/countdown-timer/background/:fileName",
            RouteType.GET
        )
    )

    /**
     * Only the type of fileName is validated here, with no pattern or length limit; the checks on
     * its value happen in handle.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(
                Parameters.param(
                    "fileName", Schemas.stringSchema()
                )
            )
            .build()
    }

    override suspend fun handle(routingContext: RoutingContext): Result? {
        val parameters = getParameters(routingContext)
        val fileName = parameters.pathParameter("fileName").string
        
        // The config is read on each request, so a newly saved background name is matched by the
        // next request.
        val config = configManager.getConfig()
        
        // Verify the requested file matches the configured background
        if (config.backgroundImage != fileName) {
            routingContext.response().setStatusCode(404).end()
            return null
        }
        
        // Construct file path
        val file = File(plugin.uploadsDir, fileName)
        
        // The config can still name a file that is no longer on disk, or one outside the uploads
        // folder. Those cases also answer 404.
        if (!file.exists() || !plugin.isInUploads(file)) {
            routingContext.response().setStatusCode(404).end()
            return null
        }
        
        // The Content-Type is worked out from the file's name and set explicitly before sendFile
        // runs.
        val mimeType = MimeTypeUtil.getMimeTypeFromFileName(file.absolutePath)
        
        val response = routingContext.response()
        response.putHeader("Content-Type", mimeType)
        // With immutable and a seven-day max-age, a client that has fetched a name may reuse it
        // for a week, so a replaced image only shows up promptly under a new file name.
        response.putHeader("Cache-Control", "public, max-age=$CACHE_MAX_AGE, immutable")
        
        try {
            // coAwait suspends until the send completes, so a failed send surfaces as an exception
            // in the catch below.
            response.sendFile(file.absolutePath).coAwait()
        } catch (e: Exception) {
            plugin.logger.error("Failed to send background image '$fileName'", e)
            // Once headers have gone out the status can no longer change, so 500 is set only when
            // nothing has been written yet.
            if (!response.headWritten()) response.setStatusCode(500).end()
        }
        
        return null
    }
}
