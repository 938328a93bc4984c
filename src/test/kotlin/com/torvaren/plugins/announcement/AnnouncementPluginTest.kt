/*
 * Starts a test host with only the announcement plugin and checks that the plugin reaches STARTED
 * and prints its start message. It then checks that the host's HTTP API answers setup and both a
 * wrong and a right admin login. Standard error is captured only while the host starts, so the
 * start message can be searched.
 */
package com.torvaren.plugins.announcement

import com.torvaren.platform.host.TestHost
import io.vertx.core.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.pf4j.PluginState
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class AnnouncementPluginTest {
    @Test
    fun `the host starts the announcement plugin and serves HTTP`() = runBlocking {
        val log = ByteArrayOutputStream()
        val stderr = System.err
        // The autoflush stream copies each write straight into the buffer. The finally puts the
        // real stream back even if the start throws.
        System.setErr(PrintStream(log, true))
        val testHost = try {
            TestHost(listOf(AnnouncementPlugin::class.java.name)).start()
        } finally {
            System.setErr(stderr)
        }
        try {
            assertEquals(PluginState.STARTED, testHost.host.plugins.getValue("announcement").pluginState)
            assertTrue(log.toString().contains("announcement - Started!"), log.toString())

            val client = testHost.client()
            assertEquals("ok", client.finishSetup().getString("result"))
            val wrongLogin = client.login("admin", "wrong")
            assertEquals("INVALID_CREDENTIALS", wrongLogin.getString("error"))
            assertEquals("ok", client.login("admin").getString("result"))
        } finally {
            // In a finally, so the host stops even when an assertion fails.
            testHost.stop()
        }
    }
}
