/* Stand-in for androidx.media3.common.TrackSelectionParameters (stubs/): the constraints and overrides a player selects tracks by. */
package androidx.media3.common;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * No equals override here, unlike the library's parameters, so equal settings built separately are
 * unequal.
 */
public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;
    @Nullable public final String preferredTextLanguage;
    public final int maxVideoBitrate;
    public final boolean forceLowestBitrate;
    public final boolean forceHighestSupportedBitrate;

    private TrackSelectionParameters(Builder b) {
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(b.overrides));
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabledTrackTypes));
        preferredTextLanguage = b.preferredTextLanguage;
        maxVideoBitrate = b.maxVideoBitrate;
        forceLowestBitrate = b.forceLowestBitrate;
        forceHighestSupportedBitrate = b.forceHighestSupportedBitrate;
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.overrides.putAll(overrides);
        b.disabledTrackTypes.addAll(disabledTrackTypes);
        b.preferredTextLanguage = preferredTextLanguage;
        b.maxVideoBitrate = maxVideoBitrate;
        b.forceLowestBitrate = forceLowestBitrate;
        b.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        return b;
    }

    public static final class Builder {
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        @Nullable private String preferredTextLanguage;
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;

        public Builder() {}

        /** Replaces any override of the same track type. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(o -> o.getType() == trackType);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType);
            else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder setPreferredTextLanguage(@Nullable String language) {
            // The language is stored exactly as given, whereas the library normalizes the code and
            // keeps it as a one-element list of preferred text languages.
            this.preferredTextLanguage = language;
            return this;
        }

        public Builder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public Builder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        public Builder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
