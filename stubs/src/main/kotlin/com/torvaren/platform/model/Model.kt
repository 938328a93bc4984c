// Stand-in for the web platform's endpoint model: routes, results and errors as the host answers them.
package com.torvaren.platform.model

import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.util.keyOf
import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.ext.web.validation.RequestParameters
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.json.schema.SchemaRepository
import io.vertx.sqlclient.SqlClient

enum class RouteType { GET, POST, PUT, DELETE }

/** Callers name the method `type`; the host reads it as [routeType]. */
data class Path(val path: String, val type: RouteType) {
    val routeType: RouteType get() = type
}

interface Result

class Successful(val map: Map<String, Any?> = emptyMap()) : Result

/** Thrown or returned; the host answers [statusCode] with the class name in UPPER_SNAKE and [extras]. */
open class Error(
    val statusCode: Int = 400,
    message: String? = null,
    val extras: Map<String, Any?> = emptyMap(),
) : RuntimeException(message), Result {
    open val errorCode: String get() = keyOf(javaClass.simpleName)
}

abstract class Api {
    abstract val paths: List<Path>

    abstract fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler

    /** null: the endpoint has answered the request itself. */
    abstract suspend fun handle(context: RoutingContext): Result?

    open fun bodyHandler(): Handler<RoutingContext> = BodyHandler.create(false)

    /** Runs when the route fails (validation or body); may throw an [Error] to answer instead. */
    open suspend fun getFailureHandler(ctx: RoutingContext) {}

    fun getSqlClient(): SqlClient = DatabaseManager.getInstance().sqlClient

    fun getParameters(context: RoutingContext): RequestParameters = context.get(ValidationHandler.REQUEST_CONTEXT_KEY)
}

/** Mounted behind a logged-in check. */
abstract class LoggedInApi : Api()

/** Mounted behind a panel-access check. */
abstract class PanelApi : Api()
