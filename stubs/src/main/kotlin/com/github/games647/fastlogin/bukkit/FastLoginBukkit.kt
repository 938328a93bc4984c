// Stand-in for FastLogin's Bukkit plugin: the plugin with its core.
package com.github.games647.fastlogin.bukkit

import com.github.games647.fastlogin.core.shared.FastLoginCore
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class FastLoginBukkit : JavaPlugin() {
    val core = FastLoginCore<Player, Any, FastLoginBukkit>(this)
}
