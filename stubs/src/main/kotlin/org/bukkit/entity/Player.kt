// Stand-in for Bukkit's player: a player by name.
package org.bukkit.entity

class Player(val name: String)
