/* Stand-in for com.google.android.gms.cast.framework.media.ImageHints (stubs/): what kind of image (and size) the
 * framework asks an ImagePicker for. Type 0 is the default image; other values are other uses (e.g. a background). */
package com.google.android.gms.cast.framework.media;

public final class ImageHints {
    private final int type;
    private final int widthInPixels;
    private final int heightInPixels;

    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        this.type = type;
        this.widthInPixels = widthInPixels;
        this.heightInPixels = heightInPixels;
    }

    public int getType() {
        return type;
    }

    public int getWidthInPixels() {
        return widthInPixels;
    }

    public int getHeightInPixels() {
        return heightInPixels;
    }
}
