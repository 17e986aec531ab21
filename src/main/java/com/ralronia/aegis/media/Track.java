package com.ralronia.aegis.media;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Represents selectable options for a particular type of track,
 * audio, video, or captions.
 */
public final class Track implements Parcelable {

    public static final int TYPE_UNKNOWN = -1;

    public static final int TYPE_AUDIO = 1;

    public static final int TYPE_VIDEO = 2;

    public static final int TYPE_CAPTIONS = 3;

    /**
     * Represents the special caption track where captions are not displayed
     */
    public static final Track DISABLE_CAPTIONS = new Track(-1, TYPE_CAPTIONS, -1, -1, -1, null, null, null, null);

    /**
     * Represents the special video track which instructs the player to select streams automatically
     * in an adaptive manner
     */
    public static final Track SET_ADAPTIVE = new Track(-2, TYPE_VIDEO, -1, -1, -1, null, null, null, null);


    /**
     * Track's type
     * can be one of {@link #TYPE_AUDIO}, {@link #TYPE_VIDEO}, or {@link #TYPE_CAPTIONS}
     */
    public final int type;

    /**
     * Track's language name
     */
    public final String language;

    /**
     * Audio/Caption's Track name
     */
    public String label;

    /**
     * Codec that the track employs, or null if not applicable
     */
    public final String codec;

    /**
     * Denotes the MIME type of the track if known, or null if not applicable
     */
    public final String mimeType;

    /**
     * Bitrate of the track, or -1 if not applicable
     */
    public final int bitrate;

    /**
     * Encoded height of the track, or -1 if not applicable
     */
    public final int height;

    /**
     * Encoded width of the track, or -1 if not applicable
     */
    public final int width;

    /**
     *  id unique to the media which can be used to identify this track for any operations like
     *  deletion of the track
     */
    public final int id;

    /**
     * Group denotes either representation group in Dash or track group in Hls
     */
    public final String groupId;

    /**
     * Stream index denotes track embedded in another track in case of Dash container format
     */
    public final int streamIndex;

    /**
     * Tracks built this way have no group: groupId is null and streamIndex is -1.
     */
    public Track(int id, int type, int height, int width, int bitrate, String language, String label, String codec, String mimeType) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = -1;
        this.groupId = null;
    }

    /**
     * Constructs a {@link Track}
     */
    public Track(int id, int type, int height, int width, int bitrate, String language, String label, String codec, String mimeType, String groupId, int streamIndex) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.groupId = groupId;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = streamIndex;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, bitrate, width, height,
     * which is not the constructor's height, width, bitrate order.
     */
    protected Track(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        bitrate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        language = in.readString();
        streamIndex = in.readInt();
        groupId = in.readString();
        codec = in.readString();
        mimeType = in.readString();
        label = in.readString();
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * label, codec and mimeType are ignored, so tracks that differ only in those compare equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null || Track.class != obj.getClass()) {
            return false;
        }

        Track track = (Track) obj;

        if(id != track.id)
            return false;
        if(type != track.type)
            return false;
        if(bitrate != track.bitrate)
            return false;
        if(width != track.width)
            return false;
        if(height != track.height)
            return false;

        if(!Objects.equals(groupId, track.groupId))
            return false;

        if(streamIndex != track.streamIndex)
            return false;

        return language != null ? language.equals(track.language) : track.language == null;
    }

    @NonNull
    @Override
    public String toString() {
        // Compared by identity: a parcelled copy of DISABLE_CAPTIONS equals it but prints in the
        // general form.
        if(this == DISABLE_CAPTIONS)
            return "Turn off captions";
        if(this == SET_ADAPTIVE)
            return "Auto";

        String type = "unknown";
        switch (this.type) {
            case TYPE_AUDIO:
                type = "aud";
                break;
            case TYPE_CAPTIONS:
                type = "sub";
                break;
            case TYPE_VIDEO:
                type = "vid";
        }
        // Integer division, e.g. a bitrate of 128000 prints as 125kbps and -1 prints as 0kbps.
        return "[" + id + ": " + type + ", " + language + ", " + width + " x " + height + ", " + bitrate / 1024 + "kbps, groupId " + groupId + ", streamIndex " + streamIndex + ", codec " + codec + ", mimeType " + mimeType + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(language);
        dest.writeInt(streamIndex);
        dest.writeString(groupId);
        dest.writeString(codec);
        dest.writeString(mimeType);
        dest.writeString(label);
    }

    /**
     * Uses exactly the fields equals compares, so equal tracks hash alike; changing the mutable
     * label does not change the hash.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + type;
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + streamIndex;
        return result;
    }
}
