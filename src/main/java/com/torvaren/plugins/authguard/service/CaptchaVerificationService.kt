/*
 * Decides whether a captcha token passes, re-reading the plugin config on each call to choose the
 * provider and its keys. verify first applies config-level shortcuts, then hands off to a provider
 * check. The three siteverify providers share verifyWithUrl, which form-posts the secret, token
 * and optional client IP. reCAPTCHA Enterprise instead posts a JSON assessment. All requests go
 * through one lazily built WebClient, with each URL passed through address first.
 */
package com.torvaren.plugins.authguard.service

import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.config.CaptchaProvider
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.WebClient
import io.vertx.ext.web.client.WebClientOptions
import io.vertx.kotlin.coroutines.coAwait
import java.net.URLEncoder
import org.slf4j.LoggerFactory

/**
 * vertx is not kept as a field; it is used only when the WebClient is first built.
 */
class CaptchaVerificationService(
    private val configManager: PluginConfigManager<AuthGuardConfig>,
    vertx: Vertx
) {
    private val logger = LoggerFactory.getLogger("AuthGuard-Captcha")

    /**
     * With SSL on and trustAll off, server certificates are checked against the default trust
     * store; the client is built on the first verification, not at construction.
     */
    private val webClient: WebClient by lazy {
        WebClient.create(
            vertx,
            WebClientOptions().setSsl(true).setTrustAll(false)
        )
    }

    /**
     * Each URL ends in its verify path, which address keeps when it swaps the scheme and host.
     */
    companion object {
        private const val RECAPTCHA_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify"
        private const val HCAPTCHA_VERIFY_URL = "https://api.hcaptcha.com/siteverify"
        private const val TURNSTILE_VERIFY_URL = "https://challenges.cloudflare.com/turnstile/v0/siteverify"
    }

    /** The platform setting `pano.captchaServer`, when set, takes the place of each verifier's scheme and host. */
    private fun address(url: String): String =
        System.getProperty("pano.captchaServer")?.let { url.replace(Regex("^https://[^/]+"), it) } ?: url

    /**
     * Order matters: the config checks run before the token check, so an unconfigured plugin
     * accepts even a null token. Example: provider HCAPTCHA, both keys set, token "" returns false
     * without any request.
     */
    suspend fun verify(token: String?, remoteIp: String?): Boolean {
        val config = configManager.getConfig()

        if (config.captchaProvider == CaptchaProvider.NONE) {
            return true
        }

        // If keys are not configured, bypass captcha to prevent lockout
        if (config.captchaSecretKey.isBlank() || config.captchaSiteKey.isBlank()) {
            logger.warn("Captcha provider is set to ${config.captchaProvider} but keys are not configured, bypassing captcha")
            return true
        }

        // reCAPTCHA Enterprise requires a project ID
        if (config.captchaProvider == CaptchaProvider.RECAPTCHA && !config.recaptchaLegacy && config.captchaProjectId.isBlank()) {
            logger.warn("reCAPTCHA Enterprise requires a project ID, bypassing captcha")
            return true
        }

        if (token.isNullOrBlank()) {
            if (config.debugLogging) {
                logger.warn("Captcha token is missing")
            }
            return false
        }

        if (config.debugLogging) {
            // Only the length and the first ten characters of the token are logged.
            logger.info("Verifying captcha token (length=${token.length}, prefix=${token.take(10)}...)")
        }

        // Any exception from a provider check, such as a network failure or an unparsable body,
        // ends as false here.
        return try {
            when (config.captchaProvider) {
                CaptchaProvider.RECAPTCHA -> {
                    if (config.recaptchaLegacy) {
                        verifyRecaptcha(config.captchaSecretKey, token, remoteIp)
                    } else {
                        verifyRecaptchaEnterprise(config.captchaSecretKey, config.captchaProjectId, config.captchaSiteKey, token)
                    }
                }
                CaptchaProvider.HCAPTCHA -> verifyHcaptcha(config.captchaSecretKey, token, remoteIp)
                CaptchaProvider.TURNSTILE -> verifyTurnstile(config.captchaSecretKey, token, remoteIp)
                // Needed so the when expression covers every enum value; NONE has already returned
                // true above.
                CaptchaProvider.NONE -> true
            }
        } catch (e: Exception) {
            logger.error("Captcha verification failed with exception, treating the captcha as failed", e)
            false
        }
    }

    private suspend fun verifyRecaptcha(secret: String, token: String, remoteIp: String?): Boolean {
        return verifyWithUrl(RECAPTCHA_VERIFY_URL, secret, token, remoteIp)
    }

    private suspend fun verifyHcaptcha(secret: String, token: String, remoteIp: String?): Boolean {
        return verifyWithUrl(HCAPTCHA_VERIFY_URL, secret, token, remoteIp)
    }

    private suspend fun verifyTurnstile(secret: String, token: String, remoteIp: String?): Boolean {
        return verifyWithUrl(TURNSTILE_VERIFY_URL, secret, token, remoteIp)
    }

    /**
     * Each value is URL-encoded as UTF-8, and remoteip is added only when non-blank. Example:
     * secret "a b", token "t&1" and no IP give "secret=a+b&response=t%261".
     */
    private suspend fun verifyWithUrl(url: String, secret: String, token: String, remoteIp: String?): Boolean {
        val config = configManager.getConfig()
        val formBody = buildString {
            append("secret=${URLEncoder.encode(secret, "UTF-8")}")
            append("&response=${URLEncoder.encode(token, "UTF-8")}")
            if (!remoteIp.isNullOrBlank()) {
                append("&remoteip=${URLEncoder.encode(remoteIp, "UTF-8")}")
            }
        }

        val response = webClient.postAbs(address(url))
            .putHeader("Content-Type", "application/x-www-form-urlencoded")
            .sendBuffer(Buffer.buffer(formBody))
            .coAwait()

        // A body that cannot be read as a JSON object makes this or the next line throw, and
        // verify turns that into false.
        val body = response.bodyAsJsonObject()
        // A response without a success field counts as a failure.
        val success = body.getBoolean("success", false)

        if (!success) {
            val errorCodes = body.getJsonArray("error-codes")
            val errorList = errorCodes?.map { it.toString() } ?: emptyList()

            // Any of these codes turns the failed result into true. Any other code, such as
            // "timeout-or-duplicate", keeps it false.
            val configErrors = setOf(
                "invalid-input-secret",
                "bad-request",
                "internal-error",
                "sitekey-secret-mismatch"
            )

            // One matching code is enough; a missing error-codes array gives an empty list, so
            // nothing matches.
            if (errorList.any { it in configErrors }) {
                logger.error("Captcha misconfiguration detected (errors: $errorCodes), bypassing captcha to prevent lockout")
                return true
            }

            if (config.debugLogging) {
                logger.warn("Captcha verification failed. Errors: $errorCodes")
            }
        }

        return success
    }

    /**
     * Verify reCAPTCHA Enterprise token using the Enterprise API.
     */
    private suspend fun verifyRecaptchaEnterprise(apiKey: String, projectId: String, siteKey: String, token: String): Boolean {
        // The project ID and API key are placed directly in the URL path and query, while the
        // token and site key travel in the JSON event object.
        val config = configManager.getConfig()
        val url = "https://recaptchaenterprise.googleapis.com/v1/projects/$projectId/assessments?key=$apiKey"

        val requestBody = JsonObject()
            .put("event", JsonObject()
                .put("token", token)
                .put("siteKey", siteKey))

        val response = webClient.postAbs(address(url))
            .putHeader("Content-Type", "application/json")
            .sendJsonObject(requestBody)
            .coAwait()

        val body = response.bodyAsJsonObject()

        if (config.debugLogging) {
            logger.info("reCAPTCHA Enterprise response: $body")
        }

        // An error object ends the check before tokenProperties is read, and the result is true
        // after logging the code and message.
        val error = body.getJsonObject("error")
        if (error != null) {
            val errorMessage = error.getString("message", "Unknown error")
            val errorCode = error.getInteger("code", 0)
            logger.error("reCAPTCHA Enterprise API error ($errorCode): $errorMessage")
            return true
        }

        // Without tokenProperties the token counts as invalid.
        val tokenProperties = body.getJsonObject("tokenProperties")
        if (tokenProperties == null) {
            if (config.debugLogging) {
                logger.warn("reCAPTCHA Enterprise: No tokenProperties in response")
            }
            return false
        }

        // A missing valid field counts as invalid.
        val valid = tokenProperties.getBoolean("valid", false)

        if (!valid) {
            val invalidReason = tokenProperties.getString("invalidReason", "UNKNOWN")
            if (config.debugLogging) {
                logger.warn("reCAPTCHA Enterprise: Token invalid, reason: $invalidReason")
            }
            return false
        }

        // Score is only logged, not checked
        val riskAnalysis = body.getJsonObject("riskAnalysis")
        // Score is null when riskAnalysis or its score is absent; neither score nor action changes
        // the result.
        val score = riskAnalysis?.getFloat("score")
        val action = tokenProperties.getString("action")

        if (config.debugLogging) {
            logger.info("reCAPTCHA Enterprise: valid=true, score=$score, action=$action")
        }

        // Always true at this point, since an invalid token has already returned false.
        return valid
    }
}
