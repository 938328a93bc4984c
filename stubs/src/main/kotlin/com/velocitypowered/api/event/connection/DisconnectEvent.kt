// Stand-in for Velocity's disconnect event: the player who left the proxy.
package com.velocitypowered.api.event.connection

import com.velocitypowered.api.proxy.Player

class DisconnectEvent(val player: Player)
