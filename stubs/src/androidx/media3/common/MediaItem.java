/* Stand-in for androidx.media3.common.MediaItem (stubs/): id, uri, MIME type, subtitles and metadata of a media item. */
package androidx.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Neither MediaItem nor SubtitleConfiguration overrides equals in this stub, so items built alike
 * compare by identity, unlike the library's classes, which compare their contents.
 */
public final class MediaItem {
    public static final String DEFAULT_MEDIA_ID = "";

    public final String mediaId;
    @Nullable public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, @Nullable LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public Builder buildUpon() {
        Builder builder = new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata);
        if (localConfiguration != null) {
            builder.setUri(localConfiguration.uri)
                    .setMimeType(localConfiguration.mimeType)
                    .setSubtitleConfigurations(localConfiguration.subtitleConfigurations);
        }
        return builder;
    }

    public static final class Builder {
        @Nullable private String mediaId;
        @Nullable private Uri uri;
        @Nullable private String mimeType;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder setMediaId(@Nullable String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setUri(@Nullable String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(@Nullable Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitleConfigurations = Collections.unmodifiableList(new ArrayList<>(subtitleConfigurations));
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata == null ? MediaMetadata.EMPTY : mediaMetadata;
            return this;
        }

        public MediaItem build() {
            LocalConfiguration local = uri == null ? null
                    : new LocalConfiguration(uri, mimeType, subtitleConfigurations);
            return new MediaItem(mediaId != null ? mediaId : DEFAULT_MEDIA_ID, local, mediaMetadata);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        @Nullable public final String mimeType;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Uri uri, @Nullable String mimeType, List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.subtitleConfigurations = subtitleConfigurations;
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        @Nullable public final String mimeType;
        @Nullable public final String language;
        @Nullable public final String label;

        private SubtitleConfiguration(Builder builder) {
            this.uri = builder.uri;
            this.mimeType = builder.mimeType;
            this.language = builder.language;
            this.label = builder.label;
        }

        public static final class Builder {
            private final Uri uri;
            @Nullable private String mimeType;
            @Nullable private String language;
            @Nullable private String label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(@Nullable String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLanguage(@Nullable String language) {
                this.language = language;
                return this;
            }

            public Builder setLabel(@Nullable String label) {
                this.label = label;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
