/*
 * Calls the plugin's CaptchaVerificationService directly against the captcha server, switching
 * provider and keys through the panel config between calls. It shows the following: a real token
 * passes once for each provider, and a replayed, made-up or missing token fails. A wrong secret or
 * project lets the user through, an unreachable verifier fails, and missing keys or provider NONE
 * pass even a null token.
 */
package com.torvaren.plugins.authguard

import com.torvaren.plugins.authguard.service.CaptchaVerificationService
import io.vertx.core.json.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Each provider against the captcha stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CaptchaVerificationServiceTest {
    private lateinit var guard: AuthGuardHost

    @BeforeAll
    fun start() = runBlocking { guard = AuthGuardHost().start() }

    @AfterAll
    fun stop() = runBlocking { guard.stop() }

    /**
     * The remote address passed is always 127.0.0.1.
     */
    private suspend fun verify(token: String?) =
        guard.plugin.pluginBeanContext.getBean(CaptchaVerificationService::class.java).verify(token, "127.0.0.1")

    /**
     * recaptchaLegacy is true exactly when projectId is empty, so passing a project id switches
     * reCAPTCHA to the Enterprise form.
     */
    private suspend fun use(provider: String, site: JsonObject, secret: String = site.getString("secret"), projectId: String = "") = guard.config(
        "captchaProvider" to provider, "captchaSiteKey" to site.getString("sitekey"), "captchaSecretKey" to secret,
        "captchaProjectId" to projectId, "recaptchaLegacy" to projectId.isEmpty(),
    )

    @Test
    fun `each provider verifies its tokens once, misconfiguration lets the user through`() = runBlocking {
        for (provider in listOf("RECAPTCHA", "HCAPTCHA", "TURNSTILE")) {
            val site = guard.captchaSite()
            // A second site whose tokens are real but belong to another sitekey.
            val other = guard.captchaSite()
            use(provider, site)
            val token = guard.captchaToken(site.getString("sitekey"))
            // The order matters: the first call spends the token, and the second is a replay.
            assertEquals(listOf(true, false, false, false), listOf(verify(token), verify(token), verify("made-up"), verify(null)), provider)
            // hCaptcha answers another site's token with sitekey-secret-mismatch, a misconfiguration.
            assertEquals(provider == "HCAPTCHA", verify(guard.captchaToken(other.getString("sitekey"))), provider)
            // With a secret the server does not know, a real token passes, because the setup
            // itself is wrong.
            use(provider, site, secret = "no-such-secret")
            assertEquals(true, verify(guard.captchaToken(site.getString("sitekey"))), provider)
        }

        // reCAPTCHA Enterprise: the secret is the API key of the site's project.
        val enterprise = guard.captchaSite(projectId = "project-1")
        use("RECAPTCHA", enterprise, projectId = "project-1")
        val token = guard.captchaToken(enterprise.getString("sitekey"))
        assertEquals(listOf(true, false, false), listOf(verify(token), verify(token), verify("made-up")))
        // Pointing at a project the site does not belong to lets even a made-up token through, as
        // does an unknown key below.
        use("RECAPTCHA", enterprise, projectId = "project-2")
        assertEquals(true, verify("made-up"))
        use("RECAPTCHA", enterprise, secret = "no-such-key", projectId = "project-1")
        assertEquals(true, verify("made-up"))

        // A verifier that cannot be reached fails the captcha.
        use("TURNSTILE", guard.captchaSite())
        val server = System.getProperty("pano.captchaServer")
        // Points the service at port 1 on the local host, so the verify call cannot reach the
        // captcha server. The finally restores the property for later calls on the shared host.
        System.setProperty("pano.captchaServer", "http://127.0.0.1:1")
        try {
            assertEquals(false, verify("made-up"))
        } finally {
            System.setProperty("pano.captchaServer", server)
        }

        // Missing keys, or no provider, let everyone through.
        guard.config("captchaProvider" to "RECAPTCHA", "recaptchaLegacy" to false, "captchaProjectId" to " ")
        assertEquals(true, verify(null))
        guard.config("captchaProvider" to "TURNSTILE", "captchaSecretKey" to "")
        assertEquals(true, verify(null))
        guard.config("captchaProvider" to "NONE")
        assertEquals(true, verify(null))
    }
}
