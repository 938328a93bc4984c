/*
 * Drives the auth guard's checks through the host's register and login routes, on one host shared
 * by the whole class. The first test switches captcha on register and login and shows that a
 * solved token is accepted once. The second shows that a login which needs a TOTP code returns a
 * captcha step token tied to the login name. The third adds routes for other auth paths that call
 * the plugin's listener directly. Config changes persist between tests, so each test starts by
 * setting the flags it checks.
 */
package com.torvaren.plugins.authguard

import com.torvaren.platform.api.event.AuthEventListener.LoginDecision.Deny
import com.torvaren.platform.host.TestHost
import com.torvaren.plugins.authguard.AuthGuardHost.Companion.totp
import com.torvaren.plugins.authguard.event.AuthGuardAuthEventListener
import io.vertx.core.http.HttpMethod.GET
import io.vertx.core.http.HttpMethod.POST
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.kotlin.coroutines.dispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The auth guard's listener on the host's register and login routes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AuthGuardLoginTest {
    private lateinit var guard: AuthGuardHost
    private lateinit var site: JsonObject

    @BeforeAll
    fun start() = runBlocking {
        guard = AuthGuardHost().start()
        // One captcha site serves the whole class: its sitekey and secret go into the config, and
        // its sitekey is used to get tokens.
        site = guard.captchaSite()
    }

    @AfterAll
    fun stop() = runBlocking { guard.stop() }

    /**
     * Every call resends the provider and both keys for the class's site, so calls differ only in
     * the flags passed.
     */
    private suspend fun captcha(vararg flags: Pair<String, Any?>) = guard.config(
        "captchaProvider" to "TURNSTILE", "captchaSiteKey" to site.getString("sitekey"), "captchaSecretKey" to site.getString("secret"), *flags,
    )

    /**
     * Each call gets a new solved token, which can be spent once.
     */
    private suspend fun token() = guard.captchaToken(site.getString("sitekey"))

    /**
     * A null captchaToken is sent as a JSON null.
     */
    private suspend fun TestHost.Client.signUp(name: String, captchaToken: String?) = json(
        POST, "/api/auth/register",
        JsonObject().put("username", name).put("email", "$name@example.org").put("password", "secret").put("captchaToken", captchaToken),
    )

    /**
     * filterValues drops null-valued pairs, so a null password leaves the key out of the body.
     */
    private suspend fun TestHost.Client.logIn(name: String, password: String? = "secret", vararg extra: Pair<String, Any?>) =
        json(POST, "/api/auth/login", JsonObject(mapOf("usernameOrEmail" to name, "password" to password, *extra).filterValues { it != null }))

    /**
     * Prefers the error code, so a single assertion covers both "ok" and any error.
     */
    private fun JsonObject.outcome() = getString("error") ?: getString("result")

    @Test
    fun `captcha before register and login`() = runBlocking {
        captcha("captchaOnLogin" to true, "captchaOnRegister" to true, "twoFactorEnabled" to false)
        val client = guard.testHost.client()
        val denied = client.signUp("cap", null)
        assertEquals("CAPTCHA_VERIFICATION_FAILED", denied.outcome())
        assertEquals("plugins.pano-plugin-auth-guard.errors.captcha-verification-failed", denied.getString("reason"))
        // A token the captcha server never issued is refused just as a missing one is.
        assertEquals("CAPTCHA_VERIFICATION_FAILED", client.signUp("cap", "made-up").outcome())
        assertEquals("ok", client.signUp("cap", token()).outcome())

        // One token is used twice: the first login with it succeeds, and the replay fails.
        val used = token()
        assertEquals("CAPTCHA_VERIFICATION_FAILED", client.logIn("cap").outcome())
        assertEquals("ok", client.logIn("cap", "secret", "captchaToken" to used).outcome())
        assertEquals("CAPTCHA_VERIFICATION_FAILED", client.logIn("cap", "secret", "captchaToken" to used).outcome())
        // Without a password the captcha is not checked; the login fails on the password.
        assertEquals("INVALID_CREDENTIALS", client.logIn("cap", null).outcome())

        // With both flags off, neither route asks for a token.
        captcha("captchaOnLogin" to false, "captchaOnRegister" to false)
        assertEquals("ok", client.logIn("cap").outcome())
        assertEquals("ok", client.signUp("nocap", null).outcome())
    }

    @Test
    fun `two-factor before login, with the captcha step token`() = runBlocking {
        // Captcha stays off while the user registers, so signUp needs no token. It is turned on
        // only after the secret is stored.
        captcha("captchaOnLogin" to false, "captchaOnRegister" to false, "twoFactorEnabled" to true)
        val client = guard.testHost.client()
        client.signUp("twofa", null)
        guard.addSecret("twofa", enabled = true)
        captcha("captchaOnLogin" to true)

        // The password and captcha pass, but no code is given, so the reply asks for two-factor
        // and carries a step token.
        val required = client.logIn("twofa", "secret", "captchaToken" to token())
        assertEquals("TWO_FACTOR_REQUIRED", required.outcome())
        val step = required.getString("captchaStepToken")
        // The step token skips the captcha only for the name it was minted for.
        assertEquals("CAPTCHA_VERIFICATION_FAILED", client.logIn("twofa@example.org", "secret", "captchaStepToken" to step, "totpCode" to totp()).outcome())
        // A code three 30-second steps ahead is refused, while the code one step back is accepted.
        assertEquals("TWO_FACTOR_INVALID_CODE", client.logIn("twofa", "secret", "captchaStepToken" to step, "totpCode" to totp(steps = 3)).outcome())
        assertEquals("ok", client.logIn("twofa", "secret", "captchaStepToken" to step, "totpCode" to totp(steps = -1)).outcome())
        // The successful login left this client logged in, so the status route answers for the
        // user.
        assertEquals(true, client.json(GET, "/api/auth-guard/2fa/status").getBoolean("twoFactorEnabled"))
        // After the login the user's step tokens are gone.
        assertEquals("CAPTCHA_VERIFICATION_FAILED", client.logIn("twofa", "secret", "captchaStepToken" to step, "totpCode" to totp()).outcome())

        captcha("captchaOnLogin" to false)
        // A blank code counts as no code. With captchaOnLogin off, the reply has no step token.
        val withoutCaptcha = client.logIn("twofa", "secret", "totpCode" to " ")
        assertEquals("TWO_FACTOR_REQUIRED", withoutCaptcha.outcome())
        assertNull(withoutCaptcha.getString("captchaStepToken"))
        // A wrong password is refused as bad credentials rather than asking for a code.
        assertEquals("INVALID_CREDENTIALS", client.logIn("twofa", "wrong").outcome())

        // A secret that is not enabled yet does not require a code.
        client.signUp("pending", null)
        guard.addSecret("pending", enabled = false)
        assertEquals("ok", client.logIn("pending").outcome())
        // With two-factor off for the whole plugin, even an enabled secret is skipped.
        captcha("twoFactorEnabled" to false)
        assertEquals("ok", client.logIn("twofa").outcome())
    }

    @Test
    fun `captcha checks of the paths the host has no route for, on the listener`() = runBlocking {
        // The listener bean is taken from the plugin's own context, so these checks run the real
        // listener.
        val listener = guard.plugin.pluginBeanContext.getBean(AuthGuardAuthEventListener::class.java)
        val sql = guard.host.databaseManager.sqlClient
        val paths = listOf("resetPassword", "verifyEmail", "verifyNewEmail", "renewPassword", "verifyLinkCode")
        for (path in paths) {
            // BodyHandler parses the JSON body so the listener can read it. The handler runs the
            // suspend listener call in a coroutine on the context's Vert.x dispatcher and replies
            // with the Deny code, or null when allowed.
            guard.host.router.post("/api/auth/$path").handler(BodyHandler.create()).handler { ctx ->
                CoroutineScope(ctx.vertx().dispatcher()).launch {
                    val decision = if (path == "verifyLinkCode") listener.onBeforeVerifyLinkCode(ctx, sql) else listener.onBeforeAuthenticate(ctx, sql)
                    ctx.json(JsonObject().put("denied", (decision as Deny?)?.code))
                }
            }
        }
        val client = guard.testHost.client()
        // Returns the denial code, or null when the request is allowed.
        suspend fun check(path: String, captchaToken: String? = null): String? =
            client.json(POST, "/api/auth/$path", JsonObject().put("usernameOrEmail", "someone").put("captchaToken", captchaToken)).getString("denied")

        // verifyLinkCode has no flag of its own. After captchaOnLogin is turned off below, it is
        // allowed, so it follows the login flag.
        captcha("captchaOnLogin" to true, "captchaOnResetPassword" to true, "captchaOnVerifyEmail" to true, "captchaOnVerifyNewEmail" to false, "captchaOnRenewPassword" to true)
        // No password here is no reason to skip the captcha.
        for (path in paths - "verifyNewEmail") {
            assertEquals("CAPTCHA_VERIFICATION_FAILED", check(path), path)
            assertNull(check(path, token()), path)
        }
        // With its flag off, verifyNewEmail is allowed even without a token.
        assertNull(check("verifyNewEmail"))

        // captchaOnVerifyEmail is still on from before, so verifyEmail alone is still denied.
        captcha("captchaOnLogin" to false, "captchaOnResetPassword" to false)
        assertNull(check("verifyLinkCode"))
        assertNull(check("resetPassword"))
        assertEquals("CAPTCHA_VERIFICATION_FAILED", check("verifyEmail"))
    }
}
