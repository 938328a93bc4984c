// Stand-in for FastLogin's Velocity plugin: the plugin with its core.
package com.github.games647.fastlogin.velocity

import com.github.games647.fastlogin.core.shared.FastLoginCore
import com.velocitypowered.api.proxy.Player

class FastLoginVelocity {
    val core = FastLoginCore<Player, Any, FastLoginVelocity>(this)
}
