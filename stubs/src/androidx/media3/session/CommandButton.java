/* Stand-in for androidx.media3.session.CommandButton (stubs/): a button of a session's custom layout. */
package androidx.media3.session;

import androidx.annotation.Nullable;

public final class CommandButton {
    @Nullable public final SessionCommand sessionCommand;
    public final CharSequence displayName;
    public final int iconResId;
    public final boolean isEnabled;

    private CommandButton(Builder b) {
        sessionCommand = b.sessionCommand;
        displayName = b.displayName;
        iconResId = b.iconResId;
        isEnabled = b.enabled;
    }

    public static final class Builder {
        @Nullable private SessionCommand sessionCommand;
        private CharSequence displayName = "";
        private int iconResId;
        private boolean enabled = true;

        public Builder setSessionCommand(SessionCommand sessionCommand) {
            this.sessionCommand = sessionCommand;
            return this;
        }

        public Builder setDisplayName(CharSequence displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Builds without checks. The library requires exactly one of a session command or a player
         * command, so a button with neither fails there.
         */
        public CommandButton build() {
            return new CommandButton(this);
        }
    }
}
