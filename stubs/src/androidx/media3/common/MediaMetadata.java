/* Stand-in for androidx.media3.common.MediaMetadata (stubs/): title and extras of a media item. */
package androidx.media3.common;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Without an equals override, metadata compares by identity, unlike the library's MediaMetadata,
 * which compares by value.
 */
public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    @Nullable public final CharSequence title;
    @Nullable public final Bundle extras;

    private MediaMetadata(Builder builder) {
        this.title = builder.title;
        this.extras = builder.extras;
    }

    public Builder buildUpon() {
        return new Builder().setTitle(title).setExtras(extras);
    }

    public static final class Builder {
        @Nullable private CharSequence title;
        @Nullable private Bundle extras;

        public Builder setTitle(@Nullable CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setExtras(@Nullable Bundle extras) {
            this.extras = extras;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
