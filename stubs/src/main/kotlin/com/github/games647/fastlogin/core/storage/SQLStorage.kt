// Stand-in for FastLogin's profile storage: one stored profile per player name (compared without
// case, as FastLogin's SQL does), kept in memory; a loaded profile is a copy until it is saved.
package com.github.games647.fastlogin.core.storage

import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SQLStorage {
    private val rows = ConcurrentHashMap<String, StoredProfile>()

    fun loadProfile(name: String): StoredProfile? = rows[name.lowercase()]?.let { StoredProfile(it.id, it.name, it.isOnlinemodePreferred) }

    fun save(profile: StoredProfile) {
        rows[profile.name.lowercase()] = StoredProfile(profile.id, profile.name, profile.isOnlinemodePreferred)
    }
}

class StoredProfile(val id: UUID?, val name: String, var isOnlinemodePreferred: Boolean) {
    val optId: Optional<UUID> get() = Optional.ofNullable(id)
}
