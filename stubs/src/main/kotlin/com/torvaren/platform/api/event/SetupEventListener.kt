// Stand-in for the web platform's setup listener: called by the host when setup finishes.
package com.torvaren.platform.api.event

interface SetupEventListener {
    suspend fun onSetupFinished()
}
