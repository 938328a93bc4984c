// Stand-in for the Microsoft / Xbox Live / XSTS / Minecraft Services / Microsoft Graph sign-in chain
// (login.microsoftonline.com, user.auth.xboxlive.com, xsts.auth.xboxlive.com,
// api.minecraftservices.com, graph.microsoft.com): one loopback HTTP server serving the paths
// MicrosoftOAuthService calls. An authorization code `mc_<Name>` is an account whose Minecraft
// profile is computed from <Name>; `mc_<Name>.noxbox` has no Xbox profile (XSTS XErr) and
// `mc_<Name>.nogame` does not own the game (profile 404). Any other code is unknown.
package com.torvaren.standin.signin

import io.vertx.core.Vertx
import io.vertx.core.http.HttpServer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.kotlin.coroutines.coAwait
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class SignInStandIn(private val vertx: Vertx) {
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${server.actualPort()}"

    private val codePattern = Regex("^mc_([A-Za-z0-9_]{3,16})(\\.noxbox|\\.nogame)?$")

    /** Each token names its step and carries the account (the code without `mc_`). */
    private fun token(kind: String, account: String) = "$kind." + Base64.getUrlEncoder().withoutPadding().encodeToString(account.toByteArray())

    /**
     * Any token with the right prefix that decodes is accepted, with no signature or expiry check,
     * unlike the real services' tokens, which lapse.
     */
    private fun accountOf(kind: String, token: String?): String? {
        if (token == null || !token.startsWith("$kind.")) return null
        return runCatching { String(Base64.getUrlDecoder().decode(token.removePrefix("$kind."))) }.getOrNull()
    }

    private fun bearer(ctx: RoutingContext) = ctx.request().getHeader("Authorization")?.removePrefix("Bearer ")

    private fun userHash(account: String) =
        MessageDigest.getInstance("SHA-256").digest(account.substringBefore('.').toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    private fun answer(ctx: RoutingContext, status: Int, body: JsonObject) =
        ctx.response().setStatusCode(status).putHeader("Content-Type", "application/json").end(body.encode())

    /**
     * The answer holds only Token and the uhs claim, without the IssueInstant and NotAfter fields
     * that the real Xbox Live endpoints return.
     */
    private fun xboxAnswer(ctx: RoutingContext, kind: String, account: String) = answer(
        ctx, 200, JsonObject().put("Token", token(kind, account))
            .put("DisplayClaims", JsonObject().put("xui", JsonArray().add(JsonObject().put("uhs", userHash(account)))))
    )

    suspend fun start(): SignInStandIn {
        val router = Router.router(vertx)
        router.route().handler(BodyHandler.create(false))

        router.post("/consumers/oauth2/v2.0/token").handler { ctx ->
            val form = ctx.request().formAttributes()
            val match = codePattern.find(form["code"] ?: "")
            // Only authorization_code grants pass, so a refresh_token grant gets invalid_grant
            // here, unlike Microsoft's endpoint, which redeems refresh tokens; client_id and
            // redirect_uri are not checked.
            if (form["grant_type"] != "authorization_code" || match == null) {
                answer(ctx, 400, JsonObject().put("error", "invalid_grant").put("error_description", "The provided authorization code is invalid."))
                return@handler
            }
            val account = form["code"]!!.removePrefix("mc_")
            answer(ctx, 200, JsonObject().put("token_type", "Bearer").put("expires_in", 3600).put("scope", "XboxLive.signin offline_access")
                .put("access_token", token("ms", account)).put("refresh_token", token("msr", account)))
        }

        router.post("/user/authenticate").handler { ctx ->
            val ticket = ctx.body().asJsonObject()?.getJsonObject("Properties")?.getString("RpsTicket")
            val account = accountOf("ms", ticket?.removePrefix("d="))
            if (ticket?.startsWith("d=") != true || account == null) ctx.response().setStatusCode(400).end()
            else xboxAnswer(ctx, "xbl", account)
        }

        router.post("/xsts/authorize").handler { ctx ->
            val body = ctx.body().asJsonObject()
            val account = accountOf("xbl", body?.getJsonObject("Properties")?.getJsonArray("UserTokens")?.getString(0))
            when {
                // Any other RelyingParty gets a bare 401 here, while the real XSTS service also
                // issues tokens for other relying parties.
                account == null || body.getString("RelyingParty") != "rp://api.minecraftservices.com/" -> ctx.response().setStatusCode(401).end()
                account.endsWith(".noxbox") -> answer(ctx, 401, JsonObject().put("Identity", "0").put("XErr", 2148916233L).put("Message", ""))
                else -> xboxAnswer(ctx, "xsts", account)
            }
        }

        router.post("/authentication/login_with_xbox").handler { ctx ->
            val identity = ctx.body().asJsonObject()?.getString("identityToken") ?: ""
            val account = accountOf("xsts", identity.substringAfter(';'))
            if (account == null || identity.substringBefore(';') != "XBL3.0 x=${userHash(account)}") {
                answer(ctx, 401, JsonObject().put("error", "UNAUTHORIZED").put("errorMessage", "Invalid identity token"))
            } else {
                answer(ctx, 200, JsonObject().put("username", UUID.nameUUIDFromBytes(account.toByteArray()).toString())
                    .put("access_token", token("mca", account)).put("token_type", "Bearer").put("expires_in", 86400))
            }
        }

        router.get("/minecraft/profile").handler { ctx ->
            val account = accountOf("mca", bearer(ctx))
            when {
                account == null -> ctx.response().setStatusCode(401).end()
                account.endsWith(".nogame") -> answer(ctx, 404, JsonObject().put("path", "/minecraft/profile").put("error", "NOT_FOUND"))
                else -> {
                    val name = account.substringBefore('.')
                    // Computed from the name, with the version 4 mark that premium accounts' ids carry.
                    val id = UUID.nameUUIDFromBytes("MinecraftProfile:$name".toByteArray()).toString().replace("-", "")
                        .replaceRange(12, 13, "4")
                    answer(ctx, 200, JsonObject().put("id", id).put("name", name).put("skins", JsonArray()).put("capes", JsonArray()))
                }
            }
        }

        router.get("/v1.0/me").handler { ctx ->
            val account = accountOf("ms", bearer(ctx))
            if (account == null) ctx.response().setStatusCode(401).end()
            else answer(ctx, 200, JsonObject().put("mail", "${account.substringBefore('.').lowercase()}@example.org")
                .put("userPrincipalName", "${account.substringBefore('.').lowercase()}@example.org"))
        }

        server = vertx.createHttpServer().requestHandler(router).listen(0, "127.0.0.1").coAwait()
        return this
    }
}
