// Stand-in for FastLogin's Velocity events: auto-login (cancellable) and premium toggle.
package com.github.games647.fastlogin.velocity.event

import com.github.games647.fastlogin.core.shared.LoginSession
import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent
import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent.PremiumToggleReason
import com.github.games647.fastlogin.core.storage.StoredProfile

class VelocityFastLoginAutoLoginEvent(val session: LoginSession, val profile: StoredProfile) {
    var isCancelled = false
}

class VelocityFastLoginPremiumToggleEvent(override val profile: StoredProfile, override val reason: PremiumToggleReason) :
    FastLoginPremiumToggleEvent
