// Stand-in for FastLogin's BungeeCord auto-login event (a real BungeeCord event): the session and
// profile of a player FastLogin logs in, cancellable.
package com.github.games647.fastlogin.bungee.event;

import com.github.games647.fastlogin.core.shared.LoginSession;
import com.github.games647.fastlogin.core.storage.StoredProfile;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

public class BungeeFastLoginAutoLoginEvent extends Event implements Cancellable {
    private final LoginSession session;
    private final StoredProfile profile;
    private boolean cancelled;

    public BungeeFastLoginAutoLoginEvent(LoginSession session, StoredProfile profile) {
        this.session = session;
        this.profile = profile;
    }

    public LoginSession getSession() {
        return session;
    }

    public StoredProfile getProfile() {
        return profile;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
