// Stand-in for the Velocity proxy: its plugin manager and event manager, plugins made by Guice
// (with `ProxyServer` and a `Logger` to inject), its start and shutdown events, and a player.
package com.velocitypowered.api.proxy

import com.google.inject.Guice
import com.velocitypowered.api.event.EventManager
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.plugin.PluginManager

class ProxyServer {
    val pluginManager = PluginManager()
    val eventManager = EventManager()
    private val injector = Guice.createInjector({ binder -> binder.bind(ProxyServer::class.java).toInstance(this) })

    /** Makes the plugin with Guice, keeps it under `id` and registers it for events. */
    fun loadPlugin(id: String, pluginClass: Class<*>): Any = addPlugin(id, injector.getInstance(pluginClass))

    /** Keeps a plugin made elsewhere under `id` and registers it for events. */
    fun addPlugin(id: String, instance: Any): Any {
        pluginManager.plugins[id] = PluginContainer(id, instance)
        eventManager.register(instance, instance)
        return instance
    }

    fun start() {
        eventManager.fire(ProxyInitializeEvent()).join()
    }

    fun shutdown() {
        eventManager.fire(ProxyShutdownEvent()).join()
    }
}

class Player(val username: String)
