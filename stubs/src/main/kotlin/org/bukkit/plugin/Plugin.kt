// Stand-in for Bukkit's plugin API: a plugin, and the plugin manager that loads, enables and
// disables plugins, registers their listeners and calls events on them.
package org.bukkit.plugin

import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.RegisteredListener
import org.bukkit.plugin.java.JavaPlugin
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger

interface Plugin {
    val name: String
    val logger: Logger
    val isEnabled: Boolean
    fun onEnable()
    fun onDisable()
}

class PluginManager {
    internal val plugins = CopyOnWriteArrayList<JavaPlugin>()

    fun getPlugin(name: String): Plugin? = plugins.firstOrNull { it.name == name }

    fun loadPlugin(name: String, plugin: JavaPlugin): JavaPlugin {
        plugin.name = name
        plugins += plugin
        return plugin
    }

    fun enablePlugin(plugin: Plugin) {
        if (plugin !is JavaPlugin || plugin.isEnabled) return
        plugin.logger.info("Enabling ${plugin.name}")
        plugin.isEnabled = true
        plugin.onEnable()
    }

    fun disablePlugin(plugin: Plugin) {
        if (plugin !is JavaPlugin || !plugin.isEnabled) return
        plugin.logger.info("Disabling ${plugin.name}")
        plugin.isEnabled = false
        plugin.onDisable()
        HandlerList.unregisterAll(plugin)
    }

    /** Registers each `@EventHandler` method of the listener for the event type it takes. */
    fun registerEvents(listener: Listener, plugin: Plugin) {
        listener.javaClass.methods
            .filter { it.isAnnotationPresent(EventHandler::class.java) && it.parameterCount == 1 && Event::class.java.isAssignableFrom(it.parameterTypes[0]) }
            .forEach { method ->
                HandlerList.register(RegisteredListener(listener, plugin, method.parameterTypes[0], method.getAnnotation(EventHandler::class.java).priority, method))
            }
    }

    /** Calls the event's handlers from LOWEST to MONITOR priority; a handler that throws is logged. */
    fun <T : Event> callEvent(event: T): T {
        HandlerList.handlersFor(event).forEach { handler ->
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: InvocationTargetException) {
                handler.plugin.logger.log(Level.SEVERE, "Could not pass event ${event.javaClass.simpleName} to ${handler.plugin.name}", e.targetException)
            }
        }
        return event
    }
}
