/*
 * Handles a panel DELETE request for one media page by id. It checks the manage permission, loads
 * the page or throws NotFound, then works from children to parent: for each category it removes
 * each item's upload and thumbnail files, then the item rows, then all category rows, then the
 * page row. Finally it writes a panel activity log entry with the acting user's id, username and
 * the page title. Auth and database access are fetched from the plugin's application context.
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
import com.torvaren.plugins.mediapage.db.dao.MediaPageDao
import com.torvaren.plugins.mediapage.log.DeletedMediaPageLog
import com.torvaren.plugins.mediapage.permission.ManageMediaPagePermission

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas

import java.io.File

@Endpoint
class PanelDeleteMediaPageAPI(
    private val plugin: MediaPagePlugin,
    private val mediaPageDao: MediaPageDao,
    private val mediaCategoryDao: MediaCategoryDao,
    private val mediaItemDao: MediaItemDao
) : PanelApi() {
    override val paths = listOf(Path("/api/panel/media-pages/:id", RouteType.DELETE))

    /**
     * Looked up on first access, so the bean is resolved during the first request rather than when
     * the endpoint is constructed.
     */
    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    /**
     * Only the path id is validated, as a number, and `handle` then reads it as a long.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder.create(schemaRepository)
            .pathParameter(Parameters.param("id", Schemas.numberSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        authProvider.requirePermission(ManageMediaPagePermission(), context)

        val id = getParameters(context).pathParameter("id").long
        val sqlClient = databaseManager.sqlClient

        // The page is loaded before anything is removed, so a missing id throws NotFound before
        // any deletion. Its title is also kept for the log entry after the row is gone.
        val mediaPage = mediaPageDao.getById(id, sqlClient) ?: throw NotFound()

        // Delete all categories and their items for this page
        val categories = mediaCategoryDao.getByPageId(id, sqlClient)
        categories.forEach { category ->
            val items = mediaItemDao.getByCategoryId(category.id, sqlClient)
            // The try wraps one item. If deleting its upload throws, its thumbnail step is
            // skipped, but the loop and the row deletes still run.
            items.forEach { item ->
                try {
                    if (item.filePath.isNotEmpty()) {
                        val fileToDelete = File(plugin.uploadsDir, item.filePath)
                        if (fileToDelete.exists()) fileToDelete.delete()
                    }
                    if (item.thumbnailPath.isNotEmpty()) {
                        val thumbnail = File(plugin.thumbnailsDir, item.thumbnailPath)
                        if (thumbnail.exists()) thumbnail.delete()
                    }
                } catch (_: Exception) {
                    // ignore file delete errors
                }
            }
            // Item rows are removed only after their files, because the file paths are read from
            // those rows.
            mediaItemDao.deleteByCategoryId(category.id, sqlClient)
        }
        mediaCategoryDao.deleteByPageId(id, sqlClient)

        mediaPageDao.deleteById(id, sqlClient)

        val userId = authProvider.getUserIdFromRoutingContext(context)
        // The username is required for the log entry built below.
        val username = databaseManager.userDao.getUsernameFromUserId(userId, sqlClient)!!

        databaseManager.panelActivityLogDao.add(
            DeletedMediaPageLog(userId, username, plugin.pluginId, mediaPage.title),
            sqlClient
        )

        return Successful()
    }
}
