/* Stand-in for com.google.android.gms.cast.framework.media.ImagePicker (stubs/): chooses the image of some media
 * metadata for a use; apps subclass it. The base choice is the first image, if any. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class ImagePicker {

    public ImagePicker() {
    }

    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
        if (mediaMetadata == null || !mediaMetadata.hasImages()) {
            return null;
        }
        return mediaMetadata.getImages().get(0);
    }
}
