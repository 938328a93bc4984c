// Stand-in for FastLogin's core: the platform plugin it serves and its profile storage, and a
// login session (the name the player logged in with, and the UUID found for it).
package com.github.games647.fastlogin.core.shared

import com.github.games647.fastlogin.core.storage.SQLStorage
import java.util.UUID

class FastLoginCore<P, C, T>(val plugin: T) {
    val storage = SQLStorage()
}

class LoginSession(val username: String?, val uuid: UUID?)
