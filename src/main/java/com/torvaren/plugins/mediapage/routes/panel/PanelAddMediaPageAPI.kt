/*
 * Creates a media page from a POST request to the panel API, with an optional list of categories.
 * The request first passes the license check and the media page permission check, and the JSON
 * body is checked against a schema. The slug and title are then checked by hand, and the page is
 * inserted. Its new id links each category row, and a panel activity log entry records who created
 * the page. Every database call in the handler uses the same SQL client.
 */
package com.torvaren.plugins.mediapage.routes.panel

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.BadRequest
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.license.LicenseGuard
import com.torvaren.plugins.mediapage.MediaPagePlugin
import com.torvaren.plugins.mediapage.db.dao.MediaCategoryDao
import com.torvaren.plugins.mediapage.db.dao.MediaPageDao
import com.torvaren.plugins.mediapage.db.model.MediaCategory
import com.torvaren.plugins.mediapage.db.model.MediaPage
import com.torvaren.plugins.mediapage.error.SlugAlreadyExists
import com.torvaren.plugins.mediapage.log.CreatedMediaPageLog
import com.torvaren.plugins.mediapage.permission.ManageMediaPagePermission

import io.vertx.core.Handler
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.ext.web.validation.RequestPredicate
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Bodies
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas.arraySchema
import io.vertx.json.schema.common.dsl.Schemas.booleanSchema
import io.vertx.json.schema.common.dsl.Schemas.objectSchema
import io.vertx.json.schema.common.dsl.Schemas.stringSchema

@Endpoint
class PanelAddMediaPageAPI(
    private val plugin: MediaPagePlugin,
    private val mediaPageDao: MediaPageDao,
    private val mediaCategoryDao: MediaCategoryDao,
) : PanelApi() {

    override val paths = listOf(
        Path("/api/panel/media-pages", RouteType.POST)
    )

    /**
     * Looked up from the plugin's application context on first use, so the bean is not fetched
     * when the endpoint is constructed.
     */
    private val authProvider: AuthProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val databaseManager: DatabaseManager by lazy {
        plugin.applicationContext.getBean(DatabaseManager::class.java)
    }

    override fun bodyHandler(): Handler<RoutingContext> {
        return BodyHandler.create()
    }

    /**
     * Only whether fields are present and their types are enforced here, so a slug or title of
     * whitespace still passes; handle catches those after trimming. Each category item must carry
     * a title string.
     */
    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        return ValidationHandlerBuilder
            .create(schemaRepository)
            .body(
                Bodies.json(
                    objectSchema()
                        .requiredProperty("title", stringSchema())
                        .requiredProperty("slug", stringSchema())
                        .optionalProperty("description", stringSchema())
                        .requiredProperty("active", booleanSchema())
                        .requiredProperty("registerToThemeNav", booleanSchema())
                        .optionalProperty(
                            "categories",
                            arraySchema().items(
                                objectSchema()
                                    .requiredProperty("title", stringSchema())
                                    .optionalProperty("description", stringSchema())
                            )
                        )
                )
            )
            .predicate(RequestPredicate.BODY_REQUIRED)
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        // The license check and then the permission check run before the body is read, so a
        // request failing either one touches no data.
        LicenseGuard.assert(plugin)

        authProvider.requirePermission(ManageMediaPagePermission(), context)

        val parameters = getParameters(context)

        val data = parameters.body().jsonObject
        val sqlClient = databaseManager.getSqlClient()

        // Surrounding whitespace is removed before the uniqueness lookup and the insert, so " news
        // " is stored and compared as "news".
        val slug = data.getString("slug")?.trim() ?: ""

        // A slug that is only whitespace trims to "" and is rejected here.
        if (slug.isEmpty()) throw BadRequest()

        // Runs before the page is built, so an existing slug stops the request before anything is
        // written.
        if (mediaPageDao.getBySlug(slug, sqlClient) != null) throw SlugAlreadyExists()

        // The title is trimmed but the description is not; a missing description is stored as "".
        val mediaPage = MediaPage(
            title = data.getString("title")?.trim() ?: "",
            slug = slug,
            description = data.getString("description") ?: "",
            active = data.getBoolean("active"),
            registerToThemeNav = data.getBoolean("registerToThemeNav")
        )

        // Checked before the insert, so a title of only spaces writes neither the page nor its
        // categories.
        if (mediaPage.title.isEmpty()) throw BadRequest()

        // The returned id is reused for each category's pageId and for the response.
        val id = mediaPageDao.add(mediaPage, sqlClient)

        // Categories need the new page id, so they are added after the page. sortOrder follows
        // array order: three entries get 0, 1 and 2. A missing array adds none.
        data.getJsonArray("categories")?.forEachIndexed { index, category ->
            category as JsonObject

            mediaCategoryDao.add(
                MediaCategory(
                    pageId = id,
                    title = category.getString("title"),
                    description = category.getString("description") ?: "",
                    sortOrder = index
                ),
                sqlClient
            )
        }

        val userId = authProvider.getUserIdFromRoutingContext(context)
        // The username is looked up here so the log entry holds both the user id and the name.
        val username = databaseManager.getUserDao().getUsernameFromUserId(userId, sqlClient)!!

        databaseManager.getPanelActivityLogDao().add(
            CreatedMediaPageLog(
                userId = userId,
                username = username,
                pluginId = plugin.pluginId,
                title = mediaPage.title
            ),
            sqlClient
        )

        // The client gets the new page id, for example {"id": 7}.
        return Successful(mapOf("id" to id))
    }

}
