/*
 * Checks that PluginLicenseClient.requireValidLicense throws LicenseRefused in four cases: the
 * host's default answer, a licence signed with a newly made RSA key that is not the plugin's, a
 * licence with no signature, and no licence server setting. A local Vert.x HTTP server plays the
 * licence server. The system property pano.licenseServer points the client at it, and the test
 * clears the property before its last check.
 */
package com.torvaren.plugins.license

import com.torvaren.platform.host.TestHost
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class PluginLicenseClientTest {
    @Test
    fun `only a licence signed with the plugin key counts`() = runBlocking {
        val testHost = TestHost(listOf("com.torvaren.plugins.announcement.AnnouncementPlugin")).start()
        try {
            val client = PluginLicenseClient(testHost.host.plugins.getValue("announcement"))
            // assertThrows takes a plain lambda, so a nested runBlocking calls the suspending
            // check. Each call returns the thrown LicenseRefused so that its statusCode and
            // message can be checked.
            suspend fun refusal() = assertThrows(LicenseRefused::class.java) { runBlocking { client.requireValidLicense() } }

            // The host's licence stand-in refuses; the refusal answers 403.
            assertEquals(403, refusal().statusCode)

            // A licence for this plugin signed with another key is refused.
            val licence = Base64.getEncoder().encodeToString(JsonObject().put("pluginId", "announcement").encode().toByteArray())
            // The key pair is made here and then dropped, so the signature is real RSA over the
            // decoded licence bytes but cannot match the plugin's key.
            val forged = Signature.getInstance("SHA256withRSA").run {
                initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private)
                update(Base64.getDecoder().decode(licence))
                Base64.getEncoder().encodeToString(sign())
            }
            // Each request takes the next answer in order: first the licence with the forged
            // signature, then the same licence with no signature. A third request would find the
            // deque empty, so at most two refusals may reach this server.
            val answers = ArrayDeque(listOf(JsonObject().put("license", licence).put("signature", forged), JsonObject().put("license", licence)))
            // listen(0, ...) lets the system pick a free port, which actualPort reads back when
            // the property is set below.
            val server = testHost.host.vertx.createHttpServer().requestHandler { it.response().end(answers.removeFirst().encode()) }
                .listen(0, "127.0.0.1").coAwait()
            System.setProperty("pano.licenseServer", "http://127.0.0.1:${server.actualPort()}")
            assertEquals("Licence signature does not match", refusal().message)
            assertEquals("Unsigned licence", refusal().message)

            // No setting: refused.
            System.clearProperty("pano.licenseServer")
            // Once the property is cleared, the client refuses before any request is made, so the
            // server's empty deque is never touched.
            assertEquals("No licence server is set", refusal().message)
        } finally {
            testHost.stop()
        }
    }
}
