/*
 * Handles DELETE on /api/panel/media-categories/:id, removing one media category together with its
 * items and their stored files. The validation handler parses the id path parameter, and handle
 * first requires the media-page management permission. It then confirms the category exists,
 * deletes each item's upload and thumbnail files, and finally removes the item rows and then the
 * category row. Auth and database beans are fetched lazily from the plugin's application context
 * on first use.
 */
package com.torvaren.plugins.mediapage.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.NotFound
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.mediapage.MediaPagePlugin
import com.torvaren.plugins.mediapage.db.dao.MediaCategoryDao
import com.torvaren.plugins.mediapage.db.dao.MediaItemDao
import com.torvaren.plugins.mediapage.permission.ManageMediaPagePermission
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import java.io.File

@Endpoint
class PanelDeleteCategoryAPI(
    private val plugin: MediaPagePlugin,
    private val mediaCategoryDao: MediaCategoryDao,
    private val mediaItemDao: MediaItemDao
) : PanelApi() {

    override val paths: List<Path> = listOf(
        Path("/api/panel/media-categories/:id", RouteType.DELETE)
    )

    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(Parameters.param("id", Schemas.numberSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        authProvider.requirePermission(ManageMediaPagePermission(), context)

        val params = getParameters(context)
        // The validated number is read as a long, so a path like /api/panel/media-categories/7
        // yields id 7.
        val id = params.pathParameter("id").long

        val sqlClient = databaseManager.getSqlClient()

        // The existence check runs before any deletion, so an unknown id throws NotFound with no
        // files or rows touched.
        mediaCategoryDao.getById(id, sqlClient)
            ?: throw NotFound()

        // Delete all items and their files
        val items = mediaItemDao.getByCategoryId(id, sqlClient)
        for (item in items) {
            // The try wraps one item, so if deleting its upload throws, that item's thumbnail is
            // skipped but later items are still processed.
            try {
                // Empty paths are skipped because File(dir, "") would point at the directory
                // itself.
                if (item.filePath.isNotEmpty()) {
                    val file = File(plugin.uploadsDir, item.filePath)
                    if (file.exists()) file.delete()
                }
                if (item.thumbnailPath.isNotEmpty()) {
                    val thumbFile = File(plugin.thumbnailsDir, item.thumbnailPath)
                    if (thumbFile.exists()) thumbFile.delete()
                }
            } catch (_: Exception) {
                // Continue deleting even if file deletion fails
            }
        }

        // Item rows are removed only after their files, and the category row goes last.
        mediaItemDao.deleteByCategoryId(id, sqlClient)
        mediaCategoryDao.deleteById(id, sqlClient)

        return Successful()
    }
}
