/*
 * When setup finishes, starts the plugin, but only if PF4J already reports its state as STARTED;
 * the logger is taken from the plugin lazily on first use.
 */
package com.torvaren.plugins.mediapage.event

import com.torvaren.platform.api.annotation.EventListener
import com.torvaren.platform.api.event.SetupEventListener
import com.torvaren.plugins.mediapage.MediaPagePlugin
import org.pf4j.PluginState

@EventListener
class SetupEventHandler(
    private val plugin: MediaPagePlugin,
) : SetupEventListener {

    private val logger by lazy { plugin.logger }

    override suspend fun onSetupFinished() {
        if(plugin.pluginState == PluginState.STARTED) {
            logger.info("Setup finished! Initializing plugin...")
            plugin.startPlugin()
        }
    }
}
