// Stand-in for the web platform's game-server record: one connected game server.
package com.torvaren.platform.db.model

data class Server(val id: Long, val name: String)
