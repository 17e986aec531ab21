/* Stand-in for androidx.media3.session.SessionCommand (stubs/): a custom command a controller sends to a session. */
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public final String customAction;
    public final Bundle customExtras;

    public SessionCommand(String customAction, Bundle extras) {
        // Media3 rejects a null action or null extras; this stub stores both as given.
        this.customAction = customAction;
        this.customExtras = extras;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionCommand && customAction.equals(((SessionCommand) o).customAction);
    }

    @Override
    public int hashCode() {
        return customAction.hashCode();
    }
}
