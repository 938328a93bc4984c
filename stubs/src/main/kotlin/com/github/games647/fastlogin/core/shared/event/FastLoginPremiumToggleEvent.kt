// Stand-in for FastLogin's premium-toggle event: whose profile was toggled, and why.
package com.github.games647.fastlogin.core.shared.event

import com.github.games647.fastlogin.core.storage.StoredProfile

interface FastLoginPremiumToggleEvent {
    val profile: StoredProfile
    val reason: PremiumToggleReason

    enum class PremiumToggleReason { COMMAND_SELF, COMMAND_OTHER }
}
