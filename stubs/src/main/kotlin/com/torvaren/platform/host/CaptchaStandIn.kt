// Stand-in for the captcha verifiers (Google reCAPTCHA and reCAPTCHA Enterprise, hCaptcha,
// Cloudflare Turnstile): sites with a site key and a secret (for Enterprise the secret is the API key
// and the site belongs to a project), tokens issued for a site key as a solved widget would give
// them, each verified once against its site's secret at the providers' verify paths.
package com.torvaren.platform.host

import io.vertx.core.Vertx
import io.vertx.core.http.HttpServer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.kotlin.coroutines.coAwait
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CaptchaStandIn {
    private data class Site(val siteKey: String, val secret: String, val projectId: String?)

    suspend fun start(vertx: Vertx): HttpServer {
        val sites = ConcurrentHashMap<String, Site>()
        val tokens = ConcurrentHashMap<String, Site>()
        val used = ConcurrentHashMap.newKeySet<String>()
        // Takes a token for its one use: the site it was issued for, or null.
        fun take(token: String): Site? = tokens.remove(token)?.also { used.add(token) }
        val router = Router.router(vertx)
        router.route().handler(BodyHandler.create(false))

        // `{"projectId"?}` gives a new site's `sitekey` and `secret`.
        router.post("/sites").handler { ctx ->
            val site = Site("site-" + UUID.randomUUID(), "secret-" + UUID.randomUUID(), ctx.body().asJsonObject()?.getString("projectId"))
            sites[site.siteKey] = site
            ctx.json(JsonObject().put("sitekey", site.siteKey).put("secret", site.secret))
        }
        // `{"sitekey"}` gives a token for that site, as its widget would.
        router.post("/tokens").handler { ctx ->
            val site = sites[ctx.body().asJsonObject()?.getString("sitekey")]
            if (site == null) ctx.response().setStatusCode(404).end()
            else ctx.json(JsonObject().put("token", UUID.randomUUID().toString().also { tokens[it] = site }))
        }

        fun siteverify(ctx: RoutingContext, mismatchCode: String) {
            val form = ctx.request().formAttributes()
            val secret = form["secret"]
            val response = form["response"]
            val errors = when {
                secret.isNullOrEmpty() -> "missing-input-secret"
                sites.values.none { it.secret == secret } -> "invalid-input-secret"
                response.isNullOrEmpty() -> "missing-input-response"
                else -> when (take(response)?.secret) {
                    null -> if (response in used) "timeout-or-duplicate" else "invalid-input-response"
                    secret -> null
                    else -> mismatchCode
                }
            }
            ctx.json(JsonObject().put("success", errors == null).put("error-codes", JsonArray(listOfNotNull(errors))))
        }
        router.post("/recaptcha/api/siteverify").handler { siteverify(it, "invalid-input-response") }
        router.post("/siteverify").handler { siteverify(it, "sitekey-secret-mismatch") }
        router.post("/turnstile/v0/siteverify").handler { siteverify(it, "invalid-input-response") }

        router.post("/v1/projects/:projectId/assessments").handler { ctx ->
            val site = sites.values.firstOrNull { it.secret == ctx.request().getParam("key") && it.projectId != null }
            if (site == null || site.projectId != ctx.pathParam("projectId")) {
                val (code, status) = if (site == null) 400 to "INVALID_ARGUMENT" else 403 to "PERMISSION_DENIED"
                ctx.response().setStatusCode(code).putHeader("Content-Type", "application/json")
                    .end(JsonObject().put("error", JsonObject().put("code", code).put("message", "Refused").put("status", status)).encode())
                return@handler
            }
            val event = ctx.body().asJsonObject()?.getJsonObject("event") ?: JsonObject()
            val token = event.getString("token")
            val reason = when (val issuedFor = token?.let { take(it) }) {
                null -> if (token.isNullOrEmpty()) "MISSING" else if (token in used) "DUPE" else "MALFORMED"
                else -> if (issuedFor.siteKey != event.getString("siteKey") || issuedFor != site) "SITE_MISMATCH" else null
            }
            val properties = JsonObject().put("valid", reason == null).put("invalidReason", reason ?: "INVALID_REASON_UNSPECIFIED")
            ctx.json(JsonObject().put("event", event).put("tokenProperties", properties))
        }
        return vertx.createHttpServer().requestHandler(router).listen(0, "127.0.0.1").coAwait()
    }
}
