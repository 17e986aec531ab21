/*
 * Holds the settings a player needs to load one media item: authentication token, playback info,
 * offline media id, clip window, bitrate limits, config map, media metadata and more. Objects come
 * from three static factories, from Builder.build, or from a Parcel. The factories and build go
 * through the private main constructor, which rejects invalid clip windows; the Parcel route
 * assigns fields directly without that check. getBuilder copies an existing object back into a
 * Builder so a caller can derive a variant. The Parcel writer and reader handle every field in one
 * fixed order, and equals and hashCode compare by content.
 */
package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

/**
 * All the parameters necessary to initialize your media for playback. Use one of the static factory
 * methods to create an object of VdoInitParams.
 */
public final class VdoInitParams implements Parcelable {

    /**
     * Delegates with auto resume off; the two-argument overload holds the defaults used.
     */
    public static VdoInitParams createParamsForOffline(String offlineMediaId) {
        return createParamsForOffline(offlineMediaId, false);
    }

    /**
     * Sets no token or playback info and a 0 to Integer.MAX_VALUE clip window, with
     * Integer.MIN_VALUE as resume time and autoplay, clipping and ADB debugging on. The empty
     * array and new map keep techOverride and configMap non-null for equals, hashCode and the
     * Parcel writer.
     */
    public static VdoInitParams createParamsForOffline(
            String offlineMediaId, boolean autoResumeEnabled) {
        return new VdoInitParams(
                null,
                null,
                null,
                true,
                offlineMediaId,
                0,
                Integer.MAX_VALUE,
                Integer.MIN_VALUE,
                true,
                true,
                false,
                false,
                Integer.MAX_VALUE,
                new String[0],
                false,
                true,
                autoResumeEnabled,
                null,
                new HashMap<>(),
                null,
                false,
                null,
                null,
                null);
    }

    /**
     * Uses the same defaults as createParamsWithToken, but runs no format checks and passes 0 as
     * resume time instead of Integer.MIN_VALUE.
     */
    @Deprecated
    public static VdoInitParams createParamsWithOtp(String otp, String videoId) {
        return new VdoInitParams(
                otp,
                videoId,
                null,
                false,
                null,
                0,
                Integer.MAX_VALUE,
                0,
                true,
                true,
                false,
                false,
                Integer.MAX_VALUE,
                new String[0],
                false,
                true,
                false,
                null,
                new HashMap<String, Object>(),
                null,
                false,
                null,
                null,
                null);
    }

    /**
     * Creates a VdoInitParams object with the given token and videoId.
     * @param otp the token to be used for authentication
     * @param playbackInfo the videoId of the media to be played
     * @return an object of VdoInitParams with the input token, videoId and default configuration
     */
    @NonNull
    public static VdoInitParams createParamsWithToken(
            @NonNull String otp, @NonNull String playbackInfo) throws IllegalArgumentException {
        // Any exception raised in this block is replaced by the one thrown in the catch below,
        // including the token check's own IllegalArgumentException. Both failures therefore reach
        // the caller with the videoId message.
        try {
            if (!Logger.isValidToken(otp)) {
                throw new IllegalArgumentException("token is not in required format");
            }

            // The parameter is overwritten with the converted value, so the object stores the
            // output of Logger.toPlaybackInfo rather than the raw videoId passed in.
            playbackInfo = Logger.toPlaybackInfo(playbackInfo);
        } catch (Exception e) {
            throw new IllegalArgumentException("videoId is not in required format");
        }

        return new VdoInitParams(
                otp,
                playbackInfo,
                null,
                false,
                null,
                0,
                Integer.MAX_VALUE,
                Integer.MIN_VALUE,
                true,
                true,
                false,
                false,
                Integer.MAX_VALUE,
                new String[0],
                false,
                true,
                false,
                null,
                new HashMap<String, Object>(),
                null,
                false,
                null,
                null,
                null);
    }

    // auth params
    public final String token;
    /**
     * True for media identified by mediaId alone; the token-based factories and setters leave it
     * false.
     */
    public final boolean offlinePlayback;
    public final String mediaId;
    /**
     * Set from token in the main constructor, so objects made by the factories or the Builder have
     * otp equal to token.
     */
    public final String otp;
    /**
     * Receives the main constructor's videoId argument, which the factories and the Builder fill
     * with converted playback info.
     */
    public final String playbackInfo;

    // player params
    public final String preferredCaptionsLanguage;
    /**
     * Clip window in milliseconds; the main constructor requires 0 <= startTimeMs < endTimeMs and
     * endTimeMs > 0. The defaults 0 and Integer.MAX_VALUE span the widest window the int-based
     * setters can give.
     */
    public final long startTimeMs;
    public final long endTimeMs;

    public final boolean showClipping;

    /**
     * Unlike the long clip bounds, this is an int. The token and offline factories and the Builder
     * default it to Integer.MIN_VALUE, createParamsWithOtp to 0.
     */
    public final int resumeTimeMs;
    public final boolean autoplay;
    public final boolean forceLowestBitrate;
    public final boolean forceHighestSupportedBitrate;
    public final int maxVideoBitrateKbps;

    /**
     * Non-null when made by the factories, the Builder or the Parcel constructor, each of which
     * substitutes an empty array for null; it is compared and hashed by content.
     */
    public final String[] techOverride;

    public final boolean disableAnalytics;
    public final boolean allowAdbDebugging;
    public final boolean isAutoResumeEnabled;
    public final String customPlayerId;
    /**
     * The one non-final field, so its reference can be replaced after construction; a Builder made
     * by getBuilder holds the same map instance.
     */
    public HashMap<String, Object> configMap;
    public final VdoMediaMetadata vdoMediaMetadata;
    public final boolean skipMedia3VersionCheck;
    public final String languageCode;
    public final String mediaUrl;
    public final String licenseUrl;

    /**
     * Starts a Builder preloaded with every field of this object; building from it creates a new
     * object and leaves this one as it is, though both hold the same configMap instance.
     */
    @NonNull
    public Builder getBuilder() {
        return new Builder(this);
    }

    /**
     * Single construction path for the factories and Builder.build; the videoId argument lands in
     * playbackInfo, and token fills both token and otp.
     */
    private VdoInitParams(
            String token,
            String videoId,
            String preferredCaptionsLanguage,
            boolean offlinePlayback,
            String mediaId,
            long startTimeMs,
            long endTimeMs,
            int resumeTimeMs,
            boolean showClipping,
            boolean autoplay,
            boolean forceLowestBitrate,
            boolean forceHighestSupportedBitrate,
            int maxVideoBitrateKbps,
            String[] techOverride,
            boolean disableAnalytics,
            boolean allowAdbDebugging,
            boolean isAutoResumeEnabled,
            String customPlayerId,
            HashMap<String, Object> configMap,
            VdoMediaMetadata vdoMediaMetadata,
            boolean skipMedia3VersionCheck,
            String languageCode,
            String mediaUrl,
            String licenseUrl) {
        // validate clip parameters
        if (startTimeMs < 0 || endTimeMs <= 0 || startTimeMs >= endTimeMs) {
            // Example: start 5000 with end 2000 fails start >= end, start -1 fails the first test,
            // and end 0 fails endTimeMs <= 0, while a window of 0 to 30000 passes.
            throw new IllegalArgumentException("Invalid clipping data");
        }

        this.token = token;
        this.otp = token;
        this.playbackInfo =  videoId;

        this.preferredCaptionsLanguage = preferredCaptionsLanguage;
        this.offlinePlayback = offlinePlayback;
        this.mediaId = mediaId;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.showClipping = showClipping;

        this.resumeTimeMs = resumeTimeMs;
        this.autoplay = autoplay;
        this.forceLowestBitrate = forceLowestBitrate;
        this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        this.maxVideoBitrateKbps = maxVideoBitrateKbps;

        this.techOverride = techOverride;

        this.disableAnalytics = disableAnalytics;
        this.allowAdbDebugging = allowAdbDebugging;
        this.isAutoResumeEnabled = isAutoResumeEnabled;
        this.customPlayerId = customPlayerId;
        this.configMap = configMap;
        this.vdoMediaMetadata = vdoMediaMetadata;
        this.skipMedia3VersionCheck = skipMedia3VersionCheck;
        this.languageCode = languageCode;
        this.mediaUrl = mediaUrl;
        this.licenseUrl = licenseUrl;
    }

    // equality and hashcode

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison; since VdoInitParams is final, this behaves like an instanceof
        // check.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        VdoInitParams that = (VdoInitParams) obj;
        // Nullable strings and metadata go through Logger.areEqual, techOverride through
        // Arrays.equals for element-wise comparison, and configMap through HashMap.equals, which
        // needs this object's configMap to be non-null.
        return offlinePlayback == that.offlinePlayback
                && Logger.areEqual(token, that.token)
                && Logger.areEqual(otp, that.otp)
                && Logger.areEqual(playbackInfo, that.playbackInfo)
                && Logger.areEqual(preferredCaptionsLanguage, that.preferredCaptionsLanguage)
                && Logger.areEqual(mediaId, that.mediaId)
                && startTimeMs == that.startTimeMs
                && endTimeMs == that.endTimeMs

                && showClipping == that.showClipping
                && resumeTimeMs == that.resumeTimeMs
                && autoplay == that.autoplay
                && forceLowestBitrate == that.forceLowestBitrate
                && forceHighestSupportedBitrate == that.forceHighestSupportedBitrate
                && maxVideoBitrateKbps == that.maxVideoBitrateKbps
                && Arrays.equals(techOverride, that.techOverride)

                && disableAnalytics == that.disableAnalytics
                && allowAdbDebugging == that.allowAdbDebugging
                && isAutoResumeEnabled == that.isAutoResumeEnabled
                && configMap.equals(that.configMap)
                && Logger.areEqual(customPlayerId, that.customPlayerId)
                && Logger.areEqual(vdoMediaMetadata, that.vdoMediaMetadata)
                && skipMedia3VersionCheck == that.skipMedia3VersionCheck
                && Logger.areEqual(languageCode, that.languageCode)
                && Logger.areEqual(mediaUrl, that.mediaUrl)
                && Logger.areEqual(licenseUrl, that.licenseUrl);
    }

    @Override
    public int hashCode() {
        // Covers the fields compared in equals except vdoMediaMetadata and techOverride; the array
        // is folded in below.
        int result =
                Objects.hash(
                        token,
                        otp,
                        playbackInfo,
                        preferredCaptionsLanguage,
                        offlinePlayback,
                        mediaId,
                        startTimeMs,
                        endTimeMs,

                        resumeTimeMs,
                        showClipping,
                        autoplay,
                        forceLowestBitrate,
                        forceHighestSupportedBitrate,
                        maxVideoBitrateKbps,
                        disableAnalytics,
                        allowAdbDebugging,
                        isAutoResumeEnabled,
                        configMap,
                        customPlayerId,
                        skipMedia3VersionCheck,
                        languageCode,
                        mediaUrl,
                        licenseUrl);
        // Objects.hash would hash an array by identity, so Arrays.hashCode is mixed in with the
        // usual 31 multiplier to match the content comparison in equals.
        result = 31 * result + Arrays.hashCode(techOverride);
        return result;
    }

    // parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor read for read; adding, removing
        // or reordering a field on one side only shifts every later value.
        dest.writeString(token);
        dest.writeString(otp);
        dest.writeString(playbackInfo);
        dest.writeString(preferredCaptionsLanguage);
        // Booleans go out as 1 or 0 and are read back as != 0.
        dest.writeInt(offlinePlayback ? 1 : 0);
        dest.writeString(mediaId);
        dest.writeLong(startTimeMs);
        dest.writeLong(endTimeMs);
        dest.writeInt(showClipping ? 1 : 0);

        dest.writeInt(resumeTimeMs);
        dest.writeInt(autoplay ? 1 : 0);
        dest.writeInt(forceLowestBitrate ? 1 : 0);
        dest.writeInt(forceHighestSupportedBitrate ? 1 : 0);
        dest.writeInt(maxVideoBitrateKbps);

        // A null array is accepted here, and the reader turns a null array back into an empty one.
        dest.writeStringArray(techOverride);

        dest.writeInt(disableAnalytics ? 1 : 0);
        dest.writeInt(allowAdbDebugging ? 1 : 0);
        dest.writeInt(isAutoResumeEnabled ? 1 : 0);
        dest.writeString(customPlayerId);
        // Sent through Java serialization, so every key and value in the map must be Serializable
        // for this write to succeed.
        dest.writeSerializable(configMap);
        dest.writeParcelable(vdoMediaMetadata, flags);
        dest.writeInt(skipMedia3VersionCheck ? 1 : 0);
        dest.writeString(languageCode);
        dest.writeString(mediaUrl);
        dest.writeString(licenseUrl);
    }

    /**
     * Android recreates the object through this static CREATOR field, which hands the Parcel to
     * the private reading constructor.
     */
    public static final Creator<VdoInitParams> CREATOR = new Creator<VdoInitParams>() {
        @Override
        public VdoInitParams createFromParcel(Parcel source) {
            return new VdoInitParams(source);
        }

        @Override
        public VdoInitParams[] newArray(int size) {
            return new VdoInitParams[size];
        }
    };

    /**
     * Reads fields in writeToParcel's order and assigns them directly, without the clip window
     * check the main constructor performs.
     */
    private VdoInitParams(@NonNull Parcel source) {
        this.token = source.readString();
        this.otp = source.readString();
        this.playbackInfo = source.readString();
        this.preferredCaptionsLanguage = source.readString();
        this.offlinePlayback = source.readInt() != 0;
        this.mediaId = source.readString();
        this.startTimeMs = source.readLong();
        this.endTimeMs = source.readLong();
        this.showClipping = source.readInt() != 0;

        this.resumeTimeMs = source.readInt();
        this.autoplay = source.readInt() != 0;
        this.forceLowestBitrate = source.readInt() != 0;
        this.forceHighestSupportedBitrate = source.readInt() != 0;
        this.maxVideoBitrateKbps = source.readInt();

        String[] techOverrides = source.createStringArray();
        // Keeps techOverride non-null, as equals, hashCode and the Builder's array copy expect.
        this.techOverride = techOverrides != null ? techOverrides : new String[0];

        this.disableAnalytics = source.readInt() != 0;
        this.allowAdbDebugging = source.readInt() != 0;
        this.isAutoResumeEnabled = source.readInt() != 0;
        this.customPlayerId = source.readString();
        this.configMap = (HashMap<String, Object>) source.readSerializable();
        // Uses VdoMediaMetadata's class loader so its CREATOR can be found; a null metadata
        // written out reads back as null.
        this.vdoMediaMetadata = source.readParcelable(VdoMediaMetadata.class.getClassLoader());
        this.skipMedia3VersionCheck = source.readInt() != 0;
        this.languageCode = source.readString();
        this.mediaUrl = source.readString();
        this.licenseUrl = source.readString();
    }

    /**
     * For building an object of {@link VdoInitParams}. Example walkthrough:
     *
     * {@code
     * VdoInitParams params = new Builder()
     *         .setToken(token)
     *         .setVideoId(videoId)
     *         .setResumeTime(resumeTime)
     *         .setClips(startTime, endTime)
     *         .setForceHighestSupportedBitrate(true)
     *         .setMaxVideoBitrateKbps(250000)
     *         .updateConfig(map)
     *         .build()
     * }
     *
     */
    public static class Builder {

        /**
         * Fetched once per Builder; the builder methods that report usage check it for null before
         * calling logCaller.
         */
        private final UsageSyncScheduler usage = UsageSyncScheduler.getInstance(null);

        private String token;
        private String otp;
        private String playbackInfo;
        private String preferredCaptionsLanguage;
        private boolean offlinePlayback;
        private String mediaId;
        /**
         * Defaults match the token factory: a 0 to Integer.MAX_VALUE clip window that passes the
         * constructor check, with clipping shown and autoplay on.
         */
        private long startTimeMs = 0;
        private long endTimeMs = Integer.MAX_VALUE;
        private boolean showClipping = true;
        private int resumeTimeMs = Integer.MIN_VALUE;
        private boolean autoplay = true;
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private int maxVideoBitrateKbps = Integer.MAX_VALUE;
        private String[] techOverride = new String[0];
        private boolean disableAnalytics;
        private boolean allowAdbDebugging = true;
        private boolean isAutoResumeEnabled = false;
        private String customPlayerId;
        /**
         * Starts as an empty map so a fresh Builder does not pass null to the constructor;
         * updateConfig ignores null for the same reason.
         */
        private HashMap<String, Object> configMap = new HashMap<>();
        private VdoMediaMetadata vdoMediaMetadata;
        private boolean skipMedia3VersionCheck = false;
        private String languageCode;
        private String mediaUrl;
        private String licenseUrl;

        /**
         * Default constructor
         */
        public Builder() {}

        /**
         * Passes null as licenseUrl; logCaller runs here and again in the two-argument overload.
         */
        @NonNull
        public Builder configureMediaSource(@NonNull final String mediaUrl) {
            if (usage != null) {
                usage.logCaller();
            }
            return configureMediaSource(mediaUrl,null);
        }

        @NonNull
        public Builder configureMediaSource(
                @NonNull final String mediaUrl,
                @NonNull final String licenseUrl) {
            if (usage != null) {
                usage.logCaller();
            }
            this.mediaUrl = mediaUrl;
            this.licenseUrl = licenseUrl;
            // mediaId is derived from the URL first and then converted into playbackInfo. If that
            // conversion throws, the exception is dropped and playbackInfo keeps its earlier
            // value.
            this.mediaId = Logger.mediaIdFromUrl(mediaUrl);
            try{
                playbackInfo = Logger.toPlaybackInfo(mediaId);
            }catch (UnsupportedEncodingException | JSONException ignored){}
            return this;
        }

        @NonNull
        public Builder setVdoMediaMetadata(@NonNull final VdoMediaMetadata vdoMediaMetadata){
            this.vdoMediaMetadata = vdoMediaMetadata;
            return this;
        }

        @NonNull
        public Builder enableAutoResume() {
            if (usage != null) {
                usage.logCaller();
            }
            isAutoResumeEnabled = true;
            return this;
        }

        /**
         * Needs a token (setToken or setOtp) and playback info (setVideoId or setPlaybackInfo)
         * already set, since mediaId is derived from the stored playbackInfo. Calling setToken,
         * setVideoId or setPlaybackInfo afterwards sets offlinePlayback back to false.
         */
        @NonNull
        public Builder enableOfflinePlayback() throws IllegalArgumentException {
            if (usage != null) {
                usage.logCaller();
            }
            // Set before the checks, so the flag stays true on this builder even when the call
            // throws.
            offlinePlayback = true;
            if (token != null && playbackInfo != null) {
                try {
                    mediaId = Logger.getMediaId(playbackInfo);
                } catch (UnsupportedEncodingException | JSONException exp) {
                    throw new IllegalArgumentException("Invalid playback info");
                }
            } else {
                throw new IllegalArgumentException(
                        "token/otp and videoId/playbackInfo is required to enable offline playback");
            }
            return this;
        }

        @NonNull
        public Builder setAllowAdbDebugging(final boolean allowAdbDebugging) {
            if (usage != null) {
                usage.logCaller();
            }
            this.allowAdbDebugging = allowAdbDebugging;
            return this;
        }

        @NonNull
        public Builder setAutoplay(final boolean autoplay) {
            if (usage != null) {
                usage.logCaller();
            }
            this.autoplay = autoplay;
            return this;
        }

        /**
         * The int arguments widen to the long fields, capping the window at Integer.MAX_VALUE ms.
         * Bad windows are rejected only when build runs the constructor check: setClips(5000,
         * 2000) followed by build throws IllegalArgumentException.
         */
        @NonNull
        public Builder setClips(final int startTime, final int endTime) {
            if (usage != null) {
                usage.logCaller();
            }
            this.startTimeMs = startTime;
            this.endTimeMs = endTime;
            this.showClipping = true;
            return this;
        }

        /**
         * Same as the two-argument form, but lets the caller turn showClipping off.
         */
        @NonNull
        public Builder setClips(final int startTimeMs, final int endTimeMs, boolean showClipping) {
            if (usage != null) {
                usage.logCaller();
            }
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.showClipping = showClipping;
            return this;
        }

        @NonNull
        public Builder setCustomPlayer(final String playerId) {
            if (usage != null) {
                usage.logCaller();
            }
            this.customPlayerId = playerId;
            return this;
        }

        @NonNull
        public Builder setDisableAnalytics(final boolean disableAnalytics) {
            if (usage != null) {
                usage.logCaller();
            }
            this.disableAnalytics = disableAnalytics;
            return this;
        }

        @NonNull
        public Builder setForceHighestSupportedBitrate(final boolean forceHighestSupportedBitrate) {
            if (usage != null) {
                usage.logCaller();
            }
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        @NonNull
        public Builder setForceLowestBitrate(final boolean forceLowestBitrate) {
            if (usage != null) {
                usage.logCaller();
            }
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        @NonNull
        public Builder setMaxVideoBitrateKbps(final int kbps) {
            if (usage != null) {
                usage.logCaller();
            }
            this.maxVideoBitrateKbps = kbps;
            return this;
        }

        /**
         * Switches to offline mode for a known mediaId and clears token, otp and playbackInfo, so
         * a later enableOfflinePlayback throws until they are set again.
         */
        @NonNull
        public Builder setOfflinePlayback(final String mediaId) {
            if (usage != null) {
                usage.logCaller();
            }
            this.mediaId = mediaId;
            this.offlinePlayback = true;
            this.token = null;
            this.otp = null;
            this.playbackInfo = null;
            return this;
        }

        @Deprecated
        @NonNull
        public Builder setOtp(final String otp) {
            if (usage != null) {
                usage.logCaller();
            }
            // Writes both otp and token, as setToken does; build reads only token.
            this.otp = otp;
            this.token = otp;
            this.offlinePlayback = false;
            return this;
        }

        @NonNull
        public Builder setPreferredCaptionsLanguage(final String preferredCaptionsLanguage) {
            if (usage != null) {
                usage.logCaller();
            }
            this.preferredCaptionsLanguage = preferredCaptionsLanguage;
            return this;
        }

        /**
         * Stores playbackInfo as given, whereas setVideoId converts it, and derives mediaId from
         * it. A parse failure is logged and rethrown as IllegalArgumentException.
         */
        @Deprecated
        @NonNull
        public Builder setPlaybackInfo(final String playbackInfo) {
            if (usage != null) {
                usage.logCaller();
            }
            this.playbackInfo = playbackInfo;
            this.offlinePlayback = false;
            try {
                mediaId = Logger.getMediaId(playbackInfo);
            } catch (UnsupportedEncodingException | JSONException exp) {
                Logger.error("VdoInitParams", Log.getStackTraceString(exp));
                throw new IllegalArgumentException("Invalid playback info");
            }
            return this;
        }

        @Deprecated
        @NonNull
        public Builder setPlayerConfig(final String playerId) {
            if (usage != null) {
                usage.logCaller();
            }
            // Writes the same field as setCustomPlayer.
            this.customPlayerId = playerId;
            return this;
        }

        @NonNull
        public Builder setPlayerLanguage(final String languageCode) {
            if (usage != null) {
                usage.logCaller();
            }
            this.languageCode = languageCode;
            return this;
        }

        @NonNull
        public Builder setResumeTime(final int resumeTimeMs) {
            if (usage != null) {
                usage.logCaller();
            }
            this.resumeTimeMs = resumeTimeMs;
            return this;
        }

        @NonNull
        public Builder setTechOverride(String[] techOverride) {
            if (usage != null) {
                usage.logCaller();
            }
            // A null array becomes an empty one; a non-null array is kept by reference, so later
            // changes the caller makes to it reach the built object.
            this.techOverride = techOverride != null ? techOverride : new String[0];
            return this;
        }

        @NonNull
        public Builder setToken(String token) {
            if (usage != null) {
                usage.logCaller();
            }
            // Keeps otp in step with token and turns offline mode off, so this must come before
            // enableOfflinePlayback, not after it.
            this.token = token;
            this.otp = token;
            this.offlinePlayback = false;
            return this;
        }

        @NonNull
        public Builder setVideoId(String videoId) {
            if (usage != null) {
                usage.logCaller();
            }
            // On a conversion failure the error is logged and rethrown as
            // IllegalArgumentException, and neither playbackInfo nor offlinePlayback changes.
            try {
                this.playbackInfo = Logger.toPlaybackInfo(videoId);
                this.offlinePlayback = false;
            } catch (Exception e) {
                Logger.error("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid video id");
            }
            return this;
        }

        @NonNull
        public Builder skipMedia3VersionCheck() {
            if (usage != null) {
                usage.logCaller();
            }
            this.skipMedia3VersionCheck = true;
            return this;
        }

        /**
         * Update the config parameter of VdoInitParams
         *
         * @param configMap used to update the config param
         * @return {@link Builder} object
         */
        @NonNull public Builder updateConfig(HashMap<String, Object> configMap) {
            if (usage != null) {
                usage.logCaller();
            }
            // The given map replaces the current one by reference instead of being merged into it.
            if (configMap != null) {
                this.configMap = configMap;
            }

            return this;
        }

        /**
         * Create a new VdoInitParams object with set parameters
         *
         * @return object of {@link VdoInitParams}
         */
        @NonNull public VdoInitParams build() {
            if (usage != null) {
                usage.logCaller();
            }
            // Only token is passed for authentication and the builder's otp field is not read,
            // since the constructor copies token into otp. Clip validation happens in that
            // constructor, so bad setClips values fail here.
            return new VdoInitParams(
                            token,
                            playbackInfo,
                            preferredCaptionsLanguage,
                            offlinePlayback,
                            mediaId,
                            startTimeMs,
                            endTimeMs,
                            resumeTimeMs,
                            showClipping,
                            autoplay,
                            forceLowestBitrate,
                            forceHighestSupportedBitrate,
                            maxVideoBitrateKbps,
                            techOverride,
                            disableAnalytics,
                            allowAdbDebugging,
                            isAutoResumeEnabled,
                            customPlayerId,
                            configMap,
                            vdoMediaMetadata,
                            skipMedia3VersionCheck,
                            languageCode,
                            mediaUrl,
                            licenseUrl);
        }

        /**
         * Used by getBuilder. techOverride is copied so edits through the new builder leave the
         * source's array untouched, while configMap is shared by reference.
         */
        private Builder(@NonNull VdoInitParams source) {
            // auth params
            token = source.token;
            otp = source.otp;
            playbackInfo = source.playbackInfo;

            // player params
            preferredCaptionsLanguage = source.preferredCaptionsLanguage;
            offlinePlayback = source.offlinePlayback;
            mediaId = source.mediaId;
            startTimeMs = source.startTimeMs;
            endTimeMs = source.endTimeMs;
            showClipping = source.showClipping;

            resumeTimeMs = source.resumeTimeMs;
            autoplay = source.autoplay;
            forceLowestBitrate = source.forceLowestBitrate;
            forceHighestSupportedBitrate = source.forceHighestSupportedBitrate;
            maxVideoBitrateKbps = source.maxVideoBitrateKbps;

            techOverride = Arrays.copyOf(source.techOverride, source.techOverride.length);

            disableAnalytics = source.disableAnalytics;
            allowAdbDebugging = source.allowAdbDebugging;
            isAutoResumeEnabled = source.isAutoResumeEnabled;
            configMap = source.configMap;
            customPlayerId = source.customPlayerId;
            vdoMediaMetadata = source.vdoMediaMetadata;
            skipMedia3VersionCheck = source.skipMedia3VersionCheck;
            languageCode = source.languageCode;
            mediaUrl = source.mediaUrl;
            licenseUrl = source.licenseUrl;

        }
    }
}
