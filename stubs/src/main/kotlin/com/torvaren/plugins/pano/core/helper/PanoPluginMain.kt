// Stand-in for the game-server core plugin's main-class contract: each kind's core plugin gives
// access to its Pano instance.
package com.torvaren.plugins.pano.core.helper

import com.torvaren.plugins.pano.core.Pano

interface PanoPluginMain {
    val pano: Pano
}
