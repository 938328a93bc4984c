/*
 * Bounces the OAuth2 redirect to a frontend page. The validated code and state query parameters
 * are URL-encoded and sent back in a 302 Location header that points at /premium-login/callback.
 * The response is ended directly on the RoutingContext, after which handle returns an empty
 * Successful result.
 */
package com.torvaren.plugins.premiumlogin.routes.api

import com.torvaren.platform.annotation.Endpoint
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Path
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.RouteType
import com.torvaren.platform.model.Successful
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.validation.ValidationHandler
import io.vertx.ext.web.validation.builder.Parameters
import io.vertx.ext.web.validation.builder.ValidationHandlerBuilder
import io.vertx.json.schema.SchemaRepository
import io.vertx.json.schema.common.dsl.Schemas
import java.net.URLEncoder

/**
 * Handles the Microsoft OAuth2 callback.
 * Receives the code and state from Microsoft and redirects them to the plugin's callback page.
 */
@Endpoint
class MicrosoftCallbackAPI(
    private val plugin: PremiumLoginPlugin
) : Api() {
    override val paths = listOf(
        Path("/api/premium-login/microsoft/callback", RouteType.GET)
    )

    override fun getValidationHandler(schemaRepository: SchemaRepository): ValidationHandler {
        // Both are required string query parameters, so handle can read them without null checks.
        return ValidationHandlerBuilder.create(schemaRepository)
            .queryParameter(Parameters.param("code", Schemas.stringSchema()))
            .queryParameter(Parameters.param("state", Schemas.stringSchema()))
            .build()
    }

    override suspend fun handle(context: RoutingContext): Result {
        val params = getParameters(context)
        val code = params.queryParameter("code").string
        val state = params.queryParameter("state").string

        // A relative redirect; each value is encoded so that characters such as & or = inside the
        // code cannot split the query string.
        val redirectUrl = "/premium-login/callback?code=${enc(code)}&state=${enc(state)}"

        context.response()
            .setStatusCode(302)
            .putHeader("Location", redirectUrl)
            .end()

        return Successful()
    }

    /**
     * URLEncoder applies form encoding, so spaces become +.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
