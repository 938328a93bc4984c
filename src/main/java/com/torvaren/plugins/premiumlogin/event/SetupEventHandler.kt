/*
 * Starts the plugin when platform setup finishes, but only if PF4J already reports the plugin as
 * STARTED; in any other state onSetupFinished does nothing. The logger is taken lazily from the
 * plugin on first use.
 */
package com.torvaren.plugins.premiumlogin.event

import com.torvaren.platform.api.annotation.EventListener
import com.torvaren.platform.api.event.SetupEventListener
import com.torvaren.plugins.premiumlogin.PremiumLoginPlugin
import org.pf4j.PluginState

@EventListener
class SetupEventHandler(private val plugin: PremiumLoginPlugin) : SetupEventListener {
    private val logger by lazy {
        plugin.logger
    }

    override suspend fun onSetupFinished() {
        if (plugin.pluginState == PluginState.STARTED) {
            logger.info("Setup finished! Initializing plugin...")
            plugin.startPlugin()
        }
    }
}
