// Stand-in for Bukkit's player quit event: the player who left the server.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event

class PlayerQuitEvent(val player: Player) : Event()
