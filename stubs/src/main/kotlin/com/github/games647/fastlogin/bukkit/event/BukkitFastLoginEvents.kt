// Stand-in for FastLogin's Bukkit events: auto-login (cancellable), pre-login (the name and the
// profile FastLogin chose) and premium toggle.
package com.github.games647.fastlogin.bukkit.event

import com.github.games647.fastlogin.core.shared.LoginSession
import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent
import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent.PremiumToggleReason
import com.github.games647.fastlogin.core.storage.StoredProfile
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

/**
 * Unlike FastLogin's own, these events declare no HandlerList, which Bukkit needs in order to call
 * them.
 */
class BukkitFastLoginAutoLoginEvent(val session: LoginSession, val profile: StoredProfile) : Event(), Cancellable {
    override var isCancelled = false
}

class BukkitFastLoginPreLoginEvent(val username: String, private val profile: StoredProfile) : Event() {
    fun getProfile(): StoredProfile = profile
}

class BukkitFastLoginPremiumToggleEvent(override val profile: StoredProfile, override val reason: PremiumToggleReason) :
    Event(), FastLoginPremiumToggleEvent
