// Stand-in for FastLogin's BungeeCord premium-toggle event (a real BungeeCord event): whose
// profile was toggled, and why.
package com.github.games647.fastlogin.bungee.event;

import com.github.games647.fastlogin.core.shared.event.FastLoginPremiumToggleEvent;
import com.github.games647.fastlogin.core.storage.StoredProfile;
import net.md_5.bungee.api.plugin.Event;

public class BungeeFastLoginPremiumToggleEvent extends Event implements FastLoginPremiumToggleEvent {
    private final StoredProfile profile;
    private final PremiumToggleReason reason;

    public BungeeFastLoginPremiumToggleEvent(StoredProfile profile, PremiumToggleReason reason) {
        this.profile = profile;
        this.reason = reason;
    }

    @Override
    public StoredProfile getProfile() {
        return profile;
    }

    @Override
    public PremiumToggleReason getReason() {
        return reason;
    }
}
