/* Stand-in for androidx.media3.common.Format (stubs/): the description of one audio, video or text track. */
package androidx.media3.common;

import androidx.annotation.Nullable;

/**
 * Format does not override equals or hashCode here, so formats with equal fields compare as
 * different objects, unlike the library's Format, which compares its fields.
 */
public final class Format {
    public static final int NO_VALUE = -1;

    @Nullable public final String id;
    @Nullable public final String label;
    @Nullable public final String language;
    public final int bitrate;
    @Nullable public final String codecs;
    @Nullable public final String sampleMimeType;
    public final int width;
    public final int height;

    private Format(Builder b) {
        id = b.id;
        label = b.label;
        language = b.language;
        bitrate = b.bitrate;
        codecs = b.codecs;
        sampleMimeType = b.sampleMimeType;
        width = b.width;
        height = b.height;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + codecs + ", " + bitrate + ", " + width + "x" + height
                + ", " + language + ", " + label + ")";
    }

    public static final class Builder {
        @Nullable private String id;
        @Nullable private String label;
        @Nullable private String language;
        private int bitrate = NO_VALUE;
        @Nullable private String codecs;
        @Nullable private String sampleMimeType;
        private int width = NO_VALUE;
        private int height = NO_VALUE;

        public Builder setId(@Nullable String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(@Nullable String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(@Nullable String language) {
            this.language = language;
            return this;
        }

        public Builder setAverageBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setCodecs(@Nullable String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setSampleMimeType(@Nullable String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
