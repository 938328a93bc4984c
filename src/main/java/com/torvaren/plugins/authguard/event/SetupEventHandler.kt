/*
 * Starts the plugin when platform setup finishes, but only if its state is STARTED at that moment;
 * in any other state the event is ignored.
 */
package com.torvaren.plugins.authguard.event

import com.torvaren.platform.api.annotation.EventListener
import com.torvaren.platform.api.event.SetupEventListener
import com.torvaren.plugins.authguard.AuthGuardPlugin
import org.pf4j.PluginState

@EventListener
class SetupEventHandler(
    private val plugin: AuthGuardPlugin
) : SetupEventListener {
    private val logger by lazy { plugin.logger }

    override suspend fun onSetupFinished() {
        if (plugin.pluginState == PluginState.STARTED) {
            logger.info("Setup finished! Initializing plugin...")

            plugin.startPlugin()
        }
    }
}
