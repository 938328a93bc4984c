package com.torvaren.plugins.license

import com.torvaren.platform.api.PanoPlugin
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared entry point for the license flow, on top of [PluginLicenseClient].
 *
 * Keeps one [PluginLicenseClient] per plugin id and reuses it across calls.
 */
object LicenseGuard {
    private val clients = ConcurrentHashMap<String, PluginLicenseClient>()

    /**
     * Asserts that the plugin is still licensed.
     */
    suspend fun assert(plugin: PanoPlugin) {
        // computeIfAbsent builds at most one client per plugin id, so concurrent callers for the
        // same plugin share it.
        val client = clients.computeIfAbsent(plugin.pluginId) { PluginLicenseClient(plugin) }

        // Every call checks again; a failing check surfaces from here.
        client.assertStillLicensed()
    }
}
