/*
 * Lists active media pages over GET as JSON under the key mediaPages. The endpoint takes no
 * parameters, so its validation handler carries no rules. Each request obtains a SQL client from
 * the database manager, passes it to the DAO and wraps the returned pages in a Successful result.
 */
package com.torvaren.plugins.mediapage.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.mediapage.MediaPagePlugin
import com.torvaren.plugins.mediapage.db.dao.MediaPageDao

import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository

@Endpoint
class GetMediaPagesAPI(
    private val plugin: MediaPagePlugin,
    private val mediaPageDao: MediaPageDao
) : Api() {
    override val paths = listOf(
        Path("/api/media-pages", RouteType.GET)
    )

    /**
     * Resolved from the plugin's application context on first access, so the bean lookup happens
     * at the first request rather than at construction.
     */
    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .build()
    }

    override suspend fun handle(
        context: RoutingContext
    ): Result {
        val sqlClient = databaseManager.getSqlClient()
        // Filtering to active pages happens inside the DAO call, not in this handler.
        val pages = mediaPageDao.getAllActive(sqlClient)
        return Successful(
            mapOf("mediaPages" to pages)
        )
    }
}
