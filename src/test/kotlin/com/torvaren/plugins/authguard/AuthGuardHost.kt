/*
 * Builds a started host with the auth guard plugin, brought up in the order a licensed start would
 * follow. The host starts, setup is finished, the plugin is started and enabled, and the admin
 * client logs in. Tests then use its helpers to change plugin config through the panel API, to
 * write and read two-factor secrets and activity logs directly in the database, to mint tokens
 * through the host's TokenProvider, and to get captcha sites and solved tokens from the server
 * named by the pano.captchaServer property. start must run first, because admin is set only there.
 */
package com.torvaren.plugins.authguard

import com.torvaren.platform.host.TestHost
import com.torvaren.platform.token.TokenProvider
import com.torvaren.platform.token.TokenType
import com.torvaren.plugins.authguard.token.MagicLoginTokenType
import io.vertx.core.http.HttpMethod
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.WebClient
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.Tuple
import org.apache.commons.codec.binary.Base32
import org.junit.jupiter.api.Assertions.assertEquals
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A host with the auth guard started as its licensed start would (setup finished first), the admin
 * logged in, and the test input the plugin has no route for: TOTP secrets, magic-login tokens and
 * captcha tokens from the stand-in.
 */
class AuthGuardHost {
    val testHost = TestHost(listOf(AuthGuardPlugin::class.java.name))
    val host get() = testHost.host
    /**
     * A getter, so each read looks the plugin up again under the id "auth-guard". getValue throws
     * if the id is missing.
     */
    val plugin get() = host.plugins.getValue("auth-guard") as AuthGuardPlugin
    lateinit var admin: TestHost.Client
    private val web by lazy { WebClient.create(host.vertx) }
    private val sql get() = host.databaseManager.sqlClient
    private val prefix get() = host.settings.tablePrefix

    /**
     * finishSetup must come before startPlugin, because before setup the plugin's start only
     * waits.
     */
    suspend fun start(): AuthGuardHost = apply {
        testHost.start()
        admin = testHost.client()
        admin.finishSetup()
        plugin.startPlugin()
        host.enableStarted(plugin)
        admin.login("admin")
    }

    suspend fun stop() = testHost.stop()

    /**
     * The pairs become the JSON body of the PUT, and the test fails unless the reply's result is
     * "ok".
     */
    suspend fun config(vararg values: Pair<String, Any?>) =
        assertEquals("ok", admin.json(HttpMethod.PUT, "/api/panel/auth-guard/config", JsonObject(mapOf(*values))).getString("result"))

    /**
     * The !! turns an unknown username into a NullPointerException, which fails the calling test.
     */
    suspend fun userId(username: String) = host.databaseManager.userDao.getUserIdFromUsername(username, sql)!!

    suspend fun addSecret(username: String, enabled: Boolean, secret: String = SECRET) {
        sql.preparedQuery("INSERT INTO `${prefix}two_factor_secret` (`userId`, `secret`, `enabled`) VALUES (?, ?, ?)")
            .execute(Tuple.of(userId(username), secret, enabled)).coAwait()
    }

    /**
     * Null means the user has no secret row. When there is one, only the first row's enabled
     * column is read.
     */
    suspend fun secretEnabled(username: String): Boolean? =
        sql.preparedQuery("SELECT `enabled` FROM `${prefix}two_factor_secret` WHERE `userId` = ?").execute(Tuple.of(userId(username)))
            .coAwait().firstOrNull()?.getBoolean(0)

    /**
     * Each row is rendered as type, a space, then content. Rows are in id order, so the newest
     * entry is last.
     */
    suspend fun logs(): List<String> =
        sql.query("SELECT `type`, `content` FROM `${prefix}panel_activity_log` ORDER BY `id`").execute().coAwait().map { "${it.getString(0)} ${it.getString(1)}" }

    /**
     * The user id, as a string, is both the token's subject and its owner when saved. A negative
     * validityMillis gives a token that has already expired.
     */
    suspend fun token(username: String, type: TokenType = MagicLoginTokenType, validityMillis: Long = type.validityMillis): String {
        val tokenProvider = host.applicationContext.getBean(TokenProvider::class.java)
        val (token, expireDate) = tokenProvider.generateToken(userId(username).toString(), type, validityMillis)
        tokenProvider.saveToken(token, userId(username).toString(), type, expireDate, sql)
        return token
    }

    /** A new site at the captcha stand-in: `sitekey` and `secret`. */
    suspend fun captchaSite(projectId: String? = null): JsonObject = standIn("/sites", JsonObject().put("projectId", projectId))

    /** A solved widget's token for the site. */
    suspend fun captchaToken(siteKey: String): String = standIn("/tokens", JsonObject().put("sitekey", siteKey)).getString("token")

    /**
     * The base URL is read from the system property on every call, so changing the property
     * redirects the calls that follow.
     */
    private suspend fun standIn(path: String, body: JsonObject): JsonObject =
        web.postAbs(System.getProperty("pano.captchaServer") + path).sendJsonObject(body).coAwait().bodyAsJsonObject()

    companion object {
        const val SECRET = "JBFHX9CSUMMI2IFV"

        /** RFC 6238 TOTP (HMAC-SHA1, 30-second steps, 6 digits), [steps] away from [time]. */
        fun totp(secret: String = SECRET, steps: Long = 0, time: Long = System.currentTimeMillis() / 1000): String {
            // The HMAC key is the Base32-decoded secret, and the message is the 8-byte big-endian
            // counter time / 30 + steps. For example, time 59 with steps 0 gives counter 1, and
            // steps = -1 gives the previous 30-second window.
            val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(Base32().decode(secret), "HmacSHA1")) }
                .doFinal(ByteBuffer.allocate(8).putLong(time / 30 + steps).array())
            // The low 4 bits of the last of the 20 HMAC-SHA1 bytes give an offset from 0 to 15, so
            // the 4-byte read stays within the hash.
            val offset = hash[19].toInt() and 15
            // The four bytes are read big-endian, the sign bit is cleared, and the value is
            // reduced modulo 1,000,000, then zero-padded. For example, 42 becomes "000042".
            return ((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000).toString().padStart(6, '0')
        }

        // Runs once, when the companion is initialized. A wrong totp throws IllegalStateException
        // before any test can use it.
        init {
            // RFC 6238, appendix B: the SHA1 key "12345678901234567890" at T = 59 s gives 94287082.
            check(totp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", time = 59) == "287082")
        }
    }
}
