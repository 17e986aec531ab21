/* Stand-in for androidx.media3.exoplayer.offline.DownloadRequest (stubs/): what to download under an id: the main
 * URI (an HLS playlist or a single file), the streams to keep (StreamKey; empty = all), app data, an offline
 * license key set id, and extra files (captions, posters...) fetched beside it. Parcelable so that it travels to
 * the DownloadService in an Intent. */
package androidx.media3.exoplayer.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.StreamKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DownloadRequest implements Parcelable {

    /** A file fetched from uri into relativePath under the download's folder. */
    public static final class ExtraFile {
        public final Uri uri;
        public final String relativePath;

        public ExtraFile(Uri uri, String relativePath) {
            if (relativePath.isEmpty() || relativePath.startsWith("/") || relativePath.contains("..")) {
                throw new IllegalArgumentException("Bad relative path: " + relativePath);
            }
            this.uri = uri;
            this.relativePath = relativePath;
        }
    }

    public static final class Builder {
        private final String id;
        private final Uri uri;
        @Nullable
        private String mimeType;
        private List<StreamKey> streamKeys = Collections.emptyList();
        @Nullable
        private byte[] keySetId;
        @Nullable
        private byte[] data;
        private List<ExtraFile> extraFiles = Collections.emptyList();

        public Builder(String id, Uri uri) {
            this.id = id;
            this.uri = uri;
        }

        public Builder setMimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStreamKeys(@Nullable List<StreamKey> streamKeys) {
            this.streamKeys = streamKeys == null ? Collections.emptyList() : new ArrayList<>(streamKeys);
            return this;
        }

        public Builder setKeySetId(@Nullable byte[] keySetId) {
            this.keySetId = keySetId;
            return this;
        }

        public Builder setData(@Nullable byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setExtraFiles(@Nullable List<ExtraFile> extraFiles) {
            this.extraFiles = extraFiles == null ? Collections.emptyList() : new ArrayList<>(extraFiles);
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(id, uri, mimeType, streamKeys, keySetId, data, extraFiles);
        }
    }

    public final String id;
    public final Uri uri;
    @Nullable
    public final String mimeType;
    public final List<StreamKey> streamKeys;
    @Nullable
    public final byte[] keySetId;
    /** App data; never null (empty when none was set). */
    public final byte[] data;
    public final List<ExtraFile> extraFiles;

    private DownloadRequest(String id, Uri uri, @Nullable String mimeType, List<StreamKey> streamKeys,
                            @Nullable byte[] keySetId, @Nullable byte[] data, List<ExtraFile> extraFiles) {
        this.id = id;
        this.uri = uri;
        this.mimeType = mimeType;
        // Stream keys are kept in the order given, whereas Media3 sorts them here. Two requests
        // listing the same keys in a different order are therefore unequal in this stub but equal
        // in Media3.
        this.streamKeys = Collections.unmodifiableList(new ArrayList<>(streamKeys));
        this.keySetId = keySetId == null ? null : keySetId.clone();
        this.data = data == null ? new byte[0] : data.clone();
        this.extraFiles = Collections.unmodifiableList(new ArrayList<>(extraFiles));
    }

    public Builder buildUpon() {
        return new Builder(id, uri).setMimeType(mimeType).setStreamKeys(streamKeys).setKeySetId(keySetId)
                .setData(data).setExtraFiles(extraFiles);
    }

    /** A MediaItem for the request: its id as mediaId, its uri and mime type. */
    public MediaItem toMediaItem() {
        // Media3's toMediaItem also copies the request's stream keys onto the item. This one sets
        // only the id, uri and mime type, so the item carries no stream keys.
        return new MediaItem.Builder().setMediaId(id).setUri(uri).setMimeType(mimeType).build();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof DownloadRequest)) {
            return false;
        }
        DownloadRequest other = (DownloadRequest) o;
        return id.equals(other.id) && uri.equals(other.uri)
                && (mimeType == null ? other.mimeType == null : mimeType.equals(other.mimeType))
                && streamKeys.equals(other.streamKeys) && Arrays.equals(keySetId, other.keySetId)
                && Arrays.equals(data, other.data) && extraFiles.size() == other.extraFiles.size();
    }

    @Override
    public int hashCode() {
        // Only id and uri are hashed, while Media3 also mixes in the mime type, stream keys, key
        // set id and data. Equal requests still hash alike, because equals compares id and uri
        // too.
        return id.hashCode() * 31 + uri.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadRequest[" + id + ", " + uri + ", " + mimeType + ", keys " + streamKeys
                + ", " + extraFiles.size() + " extra files]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uri.toString());
        dest.writeString(mimeType);
        dest.writeInt(streamKeys.size());
        for (StreamKey key : streamKeys) {
            dest.writeInt(key.periodIndex);
            dest.writeInt(key.groupIndex);
            dest.writeInt(key.streamIndex);
        }
        dest.writeByteArray(keySetId);
        dest.writeByteArray(data);
        dest.writeInt(extraFiles.size());
        for (ExtraFile file : extraFiles) {
            dest.writeString(file.uri.toString());
            dest.writeString(file.relativePath);
        }
    }

    public static final Creator<DownloadRequest> CREATOR = new Creator<DownloadRequest>() {
        @Override
        public DownloadRequest createFromParcel(Parcel in) {
            String id = in.readString();
            Uri uri = Uri.parse(in.readString());
            String mimeType = in.readString();
            int keyCount = in.readInt();
            List<StreamKey> keys = new ArrayList<>(keyCount);
            for (int i = 0; i < keyCount; i++) {
                keys.add(new StreamKey(in.readInt(), in.readInt(), in.readInt()));
            }
            byte[] keySetId = in.createByteArray();
            byte[] data = in.createByteArray();
            int fileCount = in.readInt();
            List<ExtraFile> files = new ArrayList<>(fileCount);
            for (int i = 0; i < fileCount; i++) {
                files.add(new ExtraFile(Uri.parse(in.readString()), in.readString()));
            }
            return new DownloadRequest(id, uri, mimeType, keys, keySetId, data, files);
        }

        @Override
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };
}
