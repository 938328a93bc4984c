package com.torvaren.plugins.authguard

import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.host.TestHost
import io.vertx.core.http.HttpMethod.GET
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.pf4j.PluginState

/** A host of its own: the platform's database manager is one per process. */
class AuthGuardStartTest {
    @Test
    fun `the licence refusal leaves the plugin unstarted, behind it the start waits for setup`() = runBlocking {
        val testHost = TestHost(listOf(AuthGuardPlugin::class.java.name)).start()
        try {
            val plugin = testHost.host.plugins.getValue("auth-guard") as AuthGuardPlugin
            val client = testHost.client()
            assertEquals(PluginState.FAILED, plugin.pluginState)
            assertEquals(404, client.call(GET, "/api/auth-guard/config").statusCode())

            // Behind the licence: before setup the start only waits.
            plugin.startPlugin()
            testHost.host.enableStarted(plugin)
            assertFalse(plugin.pluginBeanContext.containsBean(PluginConfigManager::class.java.name))

            // Finishing setup starts it (SetupEventHandler); a second start is a no-op.
            client.finishSetup()
            plugin.startPlugin()
            assertEquals("NONE", client.json(GET, "/api/auth-guard/config").getString("captchaProvider"))
        } finally {
            testHost.stop()
        }
    }
}
