/*
 * Signs a browser user in with a Microsoft account and resolves it to a Minecraft profile,
 * together with an email address when one can be found. newState sets a cookie and its value is
 * passed to buildAuthorizationUrl. When the browser returns, takeStateAction checks the returned
 * state against that cookie. The returned code then goes to exchangeCodeForMinecraftProfile, which
 * runs a fixed chain of HTTP calls in which each token feeds the next call. All calls share one
 * lazily created WebClient and read the current PremiumLoginConfig.
 */
package com.torvaren.plugins.premiumlogin.service

import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.plugins.premiumlogin.config.PremiumLoginConfig
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.core.http.Cookie
import io.vertx.core.http.CookieSameSite
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.client.WebClient
import io.vertx.ext.web.client.WebClientOptions
import io.vertx.kotlin.coroutines.coAwait
import org.slf4j.LoggerFactory
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class MicrosoftOAuthService(
    private val configManager: PluginConfigManager<PremiumLoginConfig>,
    private val vertx: Vertx
) {
    companion object {
        private const val MICROSOFT_AUTH_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize"
        private const val MICROSOFT_TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token"
        private const val XBOX_AUTH_URL = "https://user.auth.xboxlive.com/user/authenticate"
        private const val XSTS_AUTH_URL = "https://xsts.auth.xboxlive.com/xsts/authorize"
        private const val MINECRAFT_AUTH_URL = "https://api.minecraftservices.com/authentication/login_with_xbox"
        private const val MINECRAFT_PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile"
        private const val MICROSOFT_GRAPH_ME_URL = "https://graph.microsoft.com/v1.0/me"
        private const val SCOPE = "XboxLive.signin offline_access"

        /**
         * Setting: a base address that stands in for every sign-in host above but the browser's
         * authorize page (the host start's loopback stand-in). Unset, the real addresses are used.
         */
        const val SIGN_IN_URL_PROPERTY = "pano.signInUrl"

        /** The cookie that holds the state given to this browser, on the routes under its path. */
        private const val STATE_COOKIE = "premium_login_oauth_state"
        private const val STATE_COOKIE_PATH = "/api/premium-login/microsoft"
    }

    /**
     * Built on first use and then reused by every request this service makes.
     */
    private val webClient: WebClient by lazy {
        WebClient.create(vertx, WebClientOptions().setSsl(true).setTrustAll(false))
    }

    private val logger = LoggerFactory.getLogger("MicrosoftOAuthService")

    /**
     * email stays null out of getMinecraftProfile and is filled in only by
     * exchangeCodeForMinecraftProfile.
     */
    data class MinecraftProfile(
        val uuid: String,
        val username: String,
        val email: String? = null
    )

    fun buildAuthorizationUrl(state: String): String {
        val config = configManager.getConfig()

        // mapOf keeps insertion order, so the query parameters appear in the order listed here.
        val params = mapOf(
            "client_id" to config.microsoftClientId,
            "response_type" to "code",
            "redirect_uri" to config.microsoftRedirectUri,
            "scope" to SCOPE,
            "state" to state,
            "response_mode" to "query"
        )

        // This builds the browser's authorize address without passing it through url(), so the
        // sign-in property never redirects it. URLEncoder uses form encoding, so SCOPE becomes
        // "XboxLive.signin+offline_access" and the '=' padding of a state becomes "%3D".
        return "$MICROSOFT_AUTH_URL?" + params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
    }

    /**
     * A new state for [action]: the action and a random part, also set as a cookie on this
     * browser, so that the process step takes only the callback of a request this browser made.
     */
    fun newState(action: String, context: RoutingContext): String {
        // For action "link" this encodes "link:" plus a random UUID with the URL-safe alphabet,
        // keeping '=' padding. A colon inside the action would cut it short when takeStateAction
        // reads it back.
        val state = Base64.getUrlEncoder().encodeToString("$action:${UUID.randomUUID()}".toByteArray())
        context.response().addCookie(
            Cookie.cookie(STATE_COOKIE, state).setPath(STATE_COOKIE_PATH).setHttpOnly(true).setSameSite(CookieSameSite.LAX)
        )
        return state
    }

    /**
     * The action of [state] when it is the state this browser was given, which is then spent;
     * else null.
     */
    fun takeStateAction(state: String, context: RoutingContext): String? {
        // Without the cookie, for example from a different browser or after the state was spent,
        // there is no action.
        val given = context.request().getCookie(STATE_COOKIE)?.value ?: return null
        // MessageDigest.isEqual compares the full byte arrays, so the time taken does not depend
        // on how many leading bytes match.
        if (!MessageDigest.isEqual(given.toByteArray(), state.toByteArray())) return null
        // An empty value with max age 0 on the same path tells the browser to drop the cookie, so
        // a second callback with the same state gets null.
        context.response().addCookie(Cookie.cookie(STATE_COOKIE, "").setPath(STATE_COOKIE_PATH).setMaxAge(0))
        // Decoding reverses newState, and the text before the first ':' is the action, so
        // "link:<uuid>" yields "link".
        return String(Base64.getUrlDecoder().decode(state)).substringBefore(':')
    }

    private fun url(real: String): String =
        System.getProperty(SIGN_IN_URL_PROPERTY)?.let { real.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: real

    /**
     * The debugLogging flag is checked on each call rather than once.
     */
    private fun debugLog(msg: String) {
        if (configManager.getConfig().debugLogging) logger.info(msg)
    }

    /**
     * Steps 1–5 must run in this order, because each consumes the previous result. Any failure
     * there throws a RuntimeException and ends the whole sign-in. Step 4 takes the user hash
     * returned by XSTS, not the one from step 2.
     */
    suspend fun exchangeCodeForMinecraftProfile(code: String): MinecraftProfile {
        debugLog("Step 1: Exchanging authorization code for Microsoft token...")
        val microsoftToken = exchangeCodeForMicrosoftToken(code)
        debugLog("Step 1: Success - got Microsoft access token")

        debugLog("Step 2: Authenticating with Xbox Live...")
        val xboxTokenResult = authenticateWithXboxLive(microsoftToken)
        debugLog("Step 2: Success - Xbox token obtained, userHash=${xboxTokenResult.userHash}")

        debugLog("Step 3: Getting XSTS token...")
        val xstsTokenResult = authenticateWithXSTS(xboxTokenResult.token)
        debugLog("Step 3: Success - XSTS token obtained, userHash=${xstsTokenResult.userHash}")

        debugLog("Step 4: Authenticating with Minecraft Services...")
        val minecraftToken = authenticateWithMinecraft(xstsTokenResult.userHash, xstsTokenResult.token)
        debugLog("Step 4: Success - Minecraft access token obtained")

        debugLog("Step 5: Getting Minecraft profile...")
        val profile = getMinecraftProfile(minecraftToken)
        debugLog("Step 5: Success - Minecraft username=${profile.username}, uuid=${profile.uuid}")

        // The account's email comes from Microsoft Graph with the Microsoft token of step 1.
        return profile.copy(email = getMicrosoftEmail(microsoftToken))
    }

    private suspend fun exchangeCodeForMicrosoftToken(code: String): String {
        val config = configManager.getConfig()

        val formBody = listOf(
            "client_id" to config.microsoftClientId,
            "client_secret" to config.microsoftClientSecret,
            "code" to code,
            "grant_type" to "authorization_code",
            "redirect_uri" to config.microsoftRedirectUri
        ).joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }

        val response = webClient.postAbs(url(MICROSOFT_TOKEN_URL))
            .putHeader("Content-Type", "application/x-www-form-urlencoded")
            .sendBuffer(Buffer.buffer(formBody))
            .coAwait()

        val body = response.bodyAsJsonObject()
        // Failure is detected by an "error" key in the body rather than by status code.
        // error_description is preferred in the message, and error is the fallback.
        if (body.containsKey("error")) {
            throw RuntimeException("Microsoft token exchange failed: ${body.getString("error_description", body.getString("error"))}")
        }

        return body.getString("access_token")
    }

    /**
     * Both the Xbox Live and the XSTS calls return this pair, taking the user hash from the first
     * "xui" claim.
     */
    private data class XboxAuthResult(val token: String, val userHash: String)

    private suspend fun authenticateWithXboxLive(microsoftToken: String): XboxAuthResult {
        val requestBody = JsonObject()
            .put("Properties", JsonObject()
                .put("AuthMethod", "RPS")
                .put("SiteName", "user.auth.xboxlive.com")
                .put("RpsTicket", "d=$microsoftToken")
            )
            .put("RelyingParty", "http://auth.xboxlive.com")
            .put("TokenType", "JWT")

        val response = webClient.postAbs(url(XBOX_AUTH_URL))
            .putHeader("Content-Type", "application/json")
            .putHeader("Accept", "application/json")
            .sendJsonObject(requestBody)
            .coAwait()

        /**
         * The body is parsed before the status check, so a non-JSON error body fails while parsing
         * rather than with the status message below.
         */
        val body = response.bodyAsJsonObject()
        if (response.statusCode() != 200) {
            throw RuntimeException("Xbox Live authentication failed: ${response.statusCode()}")
        }

        val token = body.getString("Token")
        /**
         * Only the first entry of the xui array is read, and an empty array or missing key fails
         * here.
         */
        val userHash = body.getJsonObject("DisplayClaims")
            .getJsonArray("xui")
            .getJsonObject(0)
            .getString("uhs")

        return XboxAuthResult(token, userHash)
    }

    private suspend fun authenticateWithXSTS(xboxToken: String): XboxAuthResult {
        val requestBody = JsonObject()
            .put("Properties", JsonObject()
                .put("SandboxId", "RETAIL")
                .put("UserTokens", JsonArray().add(xboxToken))
            )
            .put("RelyingParty", "rp://api.minecraftservices.com/")
            .put("TokenType", "JWT")

        val response = webClient.postAbs(url(XSTS_AUTH_URL))
            .putHeader("Content-Type", "application/json")
            .putHeader("Accept", "application/json")
            .sendJsonObject(requestBody)
            .coAwait()

        if (response.statusCode() != 200) {
            // The raw text is kept for the fallback message, because the JSON parse below may
            // fail.
            val bodyStr = response.bodyAsString() ?: "no body"
            val body = try { response.bodyAsJsonObject() } catch (e: Exception) { null }
            // A body that is missing, not JSON or without XErr gives 0, which falls through to the
            // generic message carrying the status and raw body.
            val xErr = body?.getLong("XErr", 0L) ?: 0L
            // Listed XErr values become messages meant for the user, and any other value keeps the
            // technical details.
            val errorMsg = when (xErr) {
                2148916233L -> "This Microsoft account does not have an Xbox account."
                2148916235L -> "Xbox Live is not available in this country."
                2148916236L, 2148916237L -> "The account requires adult verification (South Korea)."
                2148916238L -> "This is a child account. An adult needs to add it to a family."
                else -> "XSTS authentication failed: ${response.statusCode()} (XErr: $xErr) Body: $bodyStr"
            }
            throw RuntimeException(errorMsg)
        }

        val body = response.bodyAsJsonObject()
        val token = body.getString("Token")
        val userHash = body.getJsonObject("DisplayClaims")
            .getJsonArray("xui")
            .getJsonObject(0)
            .getString("uhs")

        return XboxAuthResult(token, userHash)
    }

    private suspend fun authenticateWithMinecraft(userHash: String, xstsToken: String): String {
        // With user hash "abc" and token "T" the identity token is "XBL3.0 x=abc;T".
        val identityToken = "XBL3.0 x=$userHash;$xstsToken"

        val requestBody = JsonObject()
            .put("identityToken", identityToken)

        val response = webClient.postAbs(url(MINECRAFT_AUTH_URL))
            .putHeader("Content-Type", "application/json")
            .putHeader("Accept", "application/json")
            .sendJsonObject(requestBody)
            .coAwait()

        if (response.statusCode() != 200) {
            val bodyStr = response.bodyAsString() ?: "no body"
            throw RuntimeException("Minecraft authentication failed: ${response.statusCode()} - $bodyStr")
        }

        val body = response.bodyAsJsonObject()
        return body.getString("access_token")
    }

    private suspend fun getMinecraftProfile(minecraftToken: String): MinecraftProfile {
        val response = webClient.getAbs(url(MINECRAFT_PROFILE_URL))
            .putHeader("Authorization", "Bearer $minecraftToken")
            .send()
            .coAwait()

        // 404 is checked before the general non-200 case, so it gets its own ownership message.
        if (response.statusCode() == 404) {
            throw RuntimeException("This Microsoft account does not own Minecraft.")
        }

        if (response.statusCode() != 200) {
            throw RuntimeException("Failed to get Minecraft profile: ${response.statusCode()}")
        }

        val body = response.bodyAsJsonObject()
        // A 32-character id such as "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef". An id that already contains dashes does not
        // match and is returned unchanged.
        val uuid = body.getString("id").replaceFirst(
            Regex("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})"),
            "$1-$2-$3-$4-$5"
        )
        val username = body.getString("name")

        return MinecraftProfile(uuid, username)
    }

    /**
     * Get the user's email from Microsoft Graph API.
     */
    private suspend fun getMicrosoftEmail(microsoftToken: String): String? {
        val response = webClient.getAbs(url(MICROSOFT_GRAPH_ME_URL))
            .putHeader("Authorization", "Bearer $microsoftToken")
            .send()
            .coAwait()

        // Unlike the other steps, a failure here is only logged and gives null, so sign-in still
        // completes without an email.
        if (response.statusCode() != 200) {
            logger.warn("Graph API /me failed: ${response.statusCode()} - ${response.bodyAsString()}")
            return null
        }

        val body = response.bodyAsJsonObject()
        // "mail" wins when present. Otherwise userPrincipalName is used only if it contains '@',
        // and if neither applies the email is null.
        return body.getString("mail") ?: body.getString("userPrincipalName")?.takeIf { it.contains("@") }
    }

}
