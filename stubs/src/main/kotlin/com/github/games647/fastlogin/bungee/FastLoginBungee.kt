// Stand-in for FastLogin's BungeeCord plugin: the plugin (on BungeeCord's real plugin API) with
// its core.
package com.github.games647.fastlogin.bungee

import com.github.games647.fastlogin.core.shared.FastLoginCore
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.plugin.Plugin

class FastLoginBungee : Plugin() {
    val core = FastLoginCore<ProxiedPlayer, CommandSender, FastLoginBungee>(this)
}
