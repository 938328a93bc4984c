// Stand-in for Velocity's plugin API: the proxy's plugins by id, each in a container with its
// instance.
package com.velocitypowered.api.plugin

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

class PluginManager {
    internal val plugins = ConcurrentHashMap<String, PluginContainer>()

    fun getPlugin(id: String): Optional<PluginContainer> = Optional.ofNullable(plugins[id])
}

class PluginContainer(val id: String, instance: Any?) {
    val instance: Optional<Any> = Optional.ofNullable(instance)
}
