// Stand-in for the web platform's player listener: called by the host's delete-player route.
package com.torvaren.platform.api.event

import com.torvaren.platform.db.model.User

interface PlayerEventListener {
    suspend fun onDelete(user: User)
}
