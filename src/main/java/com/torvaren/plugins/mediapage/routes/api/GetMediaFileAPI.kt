/*
 * Serves a stored media file by name over GET, looking first in the plugin's uploads directory and
 * then in its thumbnails directory. The handler validates the path parameter as a plain string and
 * resolves the file. It returns 404 when neither copy exists and 403 when the canonical path falls
 * outside both directories. Otherwise it streams the file with a content type derived from its
 * name and a one-week immutable cache header. It writes the response itself and returns null.
 */
package com.torvaren.plugins.mediapage.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.util.MimeTypeUtil
import com.torvaren.plugins.mediapage.MediaPagePlugin

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import io.vertx.kotlin.coroutines.coAwait

import java.io.File

@Endpoint
class GetMediaFileAPI(
    private val plugin: MediaPagePlugin
) : Api() {
    override val paths = listOf(
        Path("/api/media/file/:fileName", RouteType.GET)
    )

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .pathParameter(
                Parameters.param(
                    "fileName",
                    Schemas.stringSchema()
                )
            )
            .build()
    }

    override suspend fun handle(
        context: RoutingContext
    ): Result? {
        val parameters = getParameters(context)
        val fileName = parameters.pathParameter("fileName").string

        // The raw name is joined to the uploads directory unchecked, so a value like ../x resolves
        // outside it until the canonical check below.
        val file = File(plugin.uploadsDir, fileName)

        // Fall back to thumbnails directory
        val finalFile = if (!file.exists()) {
            val thumbFile = File(plugin.thumbnailsDir, fileName)
            if (thumbFile.exists()) thumbFile else null
        } else file

        if (finalFile == null) {
            context.response().setStatusCode(404).end()
            return null
        }

        // Path traversal check - allow files in uploads or thumbnails dir
        val canonicalPath = finalFile.canonicalPath
        val uploadsCanonical = plugin.uploadsDir.canonicalPath
        val thumbsCanonical = plugin.thumbnailsDir.canonicalPath
        // Appending the separator stops a sibling directory such as uploads-old from matching the
        // uploads prefix and also rejects the directory itself. Canonical paths resolve ..
        // segments and symlinks, so a name like ../secret that exists fails here with 403.
        if (!canonicalPath.startsWith(uploadsCanonical + File.separator) &&
            !canonicalPath.startsWith(thumbsCanonical + File.separator)
        ) {
            context.response().setStatusCode(403).end()
            return null
        }

        val mimeType = MimeTypeUtil.getMimeTypeFromFileName(finalFile.absolutePath)

        val response = context.response()
        response.putHeader("Content-Type", mimeType)
        response.putHeader("Cache-Control", "public, max-age=$CACHE_TTL_SECONDS, immutable")

        try {
            // sendFile streams from disk, and awaiting it keeps the handler suspended until the
            // transfer completes or fails.
            response.sendFile(finalFile.absolutePath).coAwait()
        } catch (e: Exception) {
            plugin.logger.error("Failed to send media file '$fileName'", e)
            // Once headers have gone out, the status can no longer change, so only an unsent
            // response gets a 500.
            if (!response.headWritten()) response.setStatusCode(500).end()
        }

        // The response is written directly, so no Result is returned
        return null
    }

    companion object {
        /**
         * Evaluates to 604800 seconds, the max-age sent with every successfully served file.
         */
        private const val CACHE_TTL_SECONDS = 7 * 24 * 60 * 60 // 7 days
    }
}
