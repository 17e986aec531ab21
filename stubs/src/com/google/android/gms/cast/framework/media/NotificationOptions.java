/* Stand-in for com.google.android.gms.cast.framework.media.NotificationOptions (stubs/): the media notification's
 * actions, which of them show in the compact view, and the activity it opens (values only; no notification here). */
package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only actions, compact-view indices and the target activity are kept; the Play services class
 * also carries icons, skip steps and other notification settings.
 */
public final class NotificationOptions {
    private final List<String> actions;
    private final int[] compatActionIndices;
    private final String targetActivityClassName;

    private NotificationOptions(Builder builder) {
        this.actions = Collections.unmodifiableList(new ArrayList<>(builder.actions));
        this.compatActionIndices = builder.compatActionIndices.clone();
        this.targetActivityClassName = builder.targetActivityClassName;
    }

    public List<String> getActions() {
        return actions;
    }

    public int[] getCompatActionIndices() {
        return compatActionIndices.clone();
    }

    public String getTargetActivityClassName() {
        return targetActivityClassName;
    }

    public static final class Builder {
        /**
         * The defaults here are no actions and no compact indices, while the Play services builder
         * starts with toggle-playback and stop-casting actions at indices 0 and 1.
         */
        private List<String> actions = Collections.emptyList();
        private int[] compatActionIndices = new int[0];
        private String targetActivityClassName;

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            for (int index : compatActionIndices) {
                if (index < 0 || index >= actions.size()) {
                    throw new IllegalArgumentException("compat action index " + index + " out of range");
                }
            }
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
