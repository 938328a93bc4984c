/*
 * Checks the auth guard's own HTTP routes on one shared host: the public and panel config,
 * magic-login verification, and the two-factor status, verify-setup and disable routes. Users are
 * registered through the host client, and secrets and tokens are planted through AuthGuardHost.
 * Outcomes are read from JSON error, result and flag fields, from HTTP status codes and cookies,
 * and from the activity log.
 */
package com.torvaren.plugins.authguard

import com.torvaren.platform.auth.PermissionManager
import com.torvaren.platform.host.TestHost
import com.torvaren.platform.token.SessionTokenType
import com.torvaren.plugins.authguard.AuthGuardHost.Companion.totp
import io.vertx.core.http.HttpMethod.GET
import io.vertx.core.http.HttpMethod.POST
import io.vertx.core.http.HttpMethod.PUT
import io.vertx.core.json.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AuthGuardPluginTest {
    private lateinit var guard: AuthGuardHost

    @BeforeAll
    fun start() = runBlocking { guard = AuthGuardHost().start() }

    @AfterAll
    fun stop() = runBlocking { guard.stop() }

    /**
     * Null values are kept as JSON nulls.
     */
    private fun body(vararg values: Pair<String, Any?>) = JsonObject(mapOf(*values))

    /**
     * The returned client is already logged in as the new user: the status route answers it with a
     * flag, not NOT_LOGGED_IN.
     */
    private suspend fun player(name: String): TestHost.Client = guard.testHost.client().also { it.register(name) }

    @Test
    fun `the public config has the public settings and no secrets`() = runBlocking {
        // Both private values contain "hidden", so the check below can search the whole encoded
        // reply for that word.
        guard.config("captchaSiteKey" to "site-1", "captchaSecretKey" to "hidden-secret", "captchaProjectId" to "hidden-project", "twoFactorEnabled" to false)
        val client = guard.testHost.client()
        val config = client.json(GET, "/api/auth-guard/config")
        assertEquals("site-1", config.getString("captchaSiteKey"))
        assertEquals(false, config.getBoolean("twoFactorEnabled"))
        // captchaOnLogin is not set here, so this true comes from the config as it stands.
        assertEquals(true, config.getBoolean("captchaOnLogin"))
        assertFalse(config.encode().contains("hidden"))
        // A query it does not take is ignored.
        assertEquals(config, client.json(GET, "/api/auth-guard/config?captchaSecretKey=1"))
    }

    @Test
    fun `a magic-login token logs its user in once`() = runBlocking {
        player("magic")
        val client = guard.testHost.client()
        // The token is minted while magic login may still be on. It is then refused with
        // BAD_REQUEST while the feature is off.
        val token = guard.token("magic")
        guard.config("magicLoginEnabled" to false)
        assertEquals("BAD_REQUEST", client.json(GET, "/api/auth-guard/magic-login/verify?token=$token").getString("error"))

        guard.config("magicLoginEnabled" to true)
        // call gives the raw response, so its cookies can be read. Each cookie's name is the text
        // before '='.
        val response = client.call(GET, "/api/auth-guard/magic-login/verify?token=$token")
        assertTrue(response.bodyAsJsonObject().getString("csrfToken").isNotEmpty())
        assertEquals(listOf("pano_csrf", "pano_token"), response.cookies().map { it.substringBefore('=') }.sorted())
        assertEquals("ok", client.json(GET, "/api/auth-guard/2fa/status").getString("result"))

        val expired = guard.token("magic", validityMillis = -1000)
        val session = guard.token("magic", SessionTokenType)
        // The same refusal covers the token already spent above, one that expired a second ago, a
        // session-type token and a string that is no token at all.
        for (refused in listOf(token, expired, session, "forged.token")) {
            val answer = client.call(GET, "/api/auth-guard/magic-login/verify?token=$refused")
            assertEquals(403, answer.statusCode())
            assertEquals("MAGIC_LOGIN_LINK_EXPIRED", answer.bodyAsJsonObject().getString("error"))
        }
        // Without the token parameter the request fails validation with 400, not 403.
        assertEquals(400, client.call(GET, "/api/auth-guard/magic-login/verify").statusCode())
    }

    @Test
    fun `the two-factor status of the logged-in user`() = runBlocking {
        guard.config("twoFactorEnabled" to true)
        assertEquals("NOT_LOGGED_IN", guard.testHost.client().json(GET, "/api/auth-guard/2fa/status").getString("error"))
        val client = player("status")
        assertEquals(false, client.json(GET, "/api/auth-guard/2fa/status").getBoolean("twoFactorEnabled"))
        guard.addSecret("status", enabled = true)
        val status = client.json(GET, "/api/auth-guard/2fa/status")
        assertEquals(true, status.getBoolean("twoFactorEnabled"))
        // twoFactorGlobalEnabled reflects the plugin config set at the top of this test.
        assertEquals(true, status.getBoolean("twoFactorGlobalEnabled"))
    }

    @Test
    fun `verifying the setup code enables the secret`() = runBlocking {
        val client = player("setup")
        suspend fun verify(code: String?) = client.json(POST, "/api/auth-guard/2fa/verify-setup", body("code" to code))
        guard.config("twoFactorEnabled" to false)
        guard.addSecret("setup", enabled = false)
        // With two-factor off, even a valid code for an existing secret is refused.
        assertEquals("BAD_REQUEST", verify(totp()).getString("error"))

        guard.config("twoFactorEnabled" to true)
        assertEquals("BAD_REQUEST", player("nosecret").json(POST, "/api/auth-guard/2fa/verify-setup", body("code" to totp())).getString("error"))
        assertEquals("BAD_REQUEST", verify(null).getString("error"))
        // A wrong code is answered normally with valid false and leaves the secret disabled.
        assertEquals(false, verify(totp(steps = 3)).getBoolean("valid"))
        assertEquals(false, guard.secretEnabled("setup"))

        // A valid code enables the secret and writes a TWO_FACTOR_STATUS_CHANGED log entry with
        // enabled true.
        assertEquals(true, verify(totp()).getBoolean("valid"))
        assertEquals(true, guard.secretEnabled("setup"))
        assertTrue(guard.logs().last().startsWith("TWO_FACTOR_STATUS_CHANGED"))
        assertTrue(guard.logs().last().contains("\"enabled\":true"))
        // Once enabled, any code, even a wrong one, just reports alreadyEnabled.
        assertEquals(true, verify("000000").getBoolean("alreadyEnabled"))
    }

    @Test
    fun `disabling needs the password and a right code`() = runBlocking {
        val client = player("disable")
        suspend fun disable(password: String, code: String) =
            client.json(POST, "/api/auth-guard/2fa/disable", body("password" to password, "code" to code))
        // The user has no secret yet, so disabling is a bad request.
        assertEquals("BAD_REQUEST", disable("secret", totp()).getString("error"))
        guard.addSecret("disable", enabled = true)
        assertEquals("INVALID_CREDENTIALS", disable("wrong", totp()).getString("error"))
        // A code three steps back is refused, and the secret stays enabled.
        assertEquals(false, disable("secret", totp(steps = -3)).getBoolean("valid"))
        assertEquals(true, guard.secretEnabled("disable"))

        assertEquals(true, disable("secret", totp()).getBoolean("valid"))
        // Disabling deletes the row, so the lookup returns null rather than false.
        assertNull(guard.secretEnabled("disable"))
        assertTrue(guard.logs().last().contains("\"enabled\":false"))
    }

    @Test
    fun `the panel config shows no secret, saves with a log and needs its permission`() = runBlocking {
        // A blank project id counts as none, so hasProjectId comes back false below. The save is
        // logged under the admin's name.
        guard.config("captchaSecretKey" to "panel-secret", "captchaProjectId" to "  ", "captchaOnRegister" to false)
        assertTrue(guard.logs().last().startsWith("UPDATED_AUTH_GUARD_SETTINGS {\"username\":\"admin\"}"))
        val config = guard.admin.json(GET, "/api/panel/auth-guard/config")
        assertEquals(true, config.getBoolean("hasSecretKey"))
        assertEquals(false, config.getBoolean("hasProjectId"))
        assertEquals(false, config.getBoolean("captchaOnRegister"))
        assertFalse(config.encode().contains("panel-secret"))
        // A string where a boolean is expected fails validation.
        assertEquals("BAD_REQUEST", guard.admin.json(PUT, "/api/panel/auth-guard/config", body("captchaOnLogin" to "yes")).getString("error"))

        // Panel access without this permission is refused, as is a player without panel access.
        val player = player("panelist")
        assertEquals("NO_PERMISSION", player.json(GET, "/api/panel/auth-guard/config").getString("error"))
        // Giving the player group an unrelated permission still does not grant this route.
        guard.host.applicationContext.getBean(PermissionManager::class.java).addPermission(PermissionManager.PLAYER_GROUP_ID, "OTHER")
        assertEquals("NO_PERMISSION", player.json(GET, "/api/panel/auth-guard/config").getString("error"))
        assertEquals("NO_PERMISSION", player.json(PUT, "/api/panel/auth-guard/config", body("captchaOnRegister" to true)).getString("error"))
        // The refused PUT left captchaOnRegister unchanged.
        assertEquals(false, guard.admin.json(GET, "/api/panel/auth-guard/config").getBoolean("captchaOnRegister"))
    }
}
