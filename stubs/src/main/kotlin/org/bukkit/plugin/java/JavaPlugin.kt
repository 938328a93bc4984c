// Stand-in for Bukkit's JavaPlugin: a plugin's name, logger and enabled state, and its enable and
// disable hooks.
package org.bukkit.plugin.java

import org.bukkit.plugin.Plugin
import java.util.logging.Logger

abstract class JavaPlugin : Plugin {
    final override var name: String = javaClass.simpleName
        internal set
    final override val logger: Logger = Logger.getLogger(javaClass.simpleName)
    final override var isEnabled: Boolean = false
        internal set

    override fun onEnable() {}

    override fun onDisable() {}
}
