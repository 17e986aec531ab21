/* Stand-in for com.google.android.gms.common.images.WebImage (stubs/): the address of an image, nothing fetched. */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        // A null url is kept here; the SDK's WebImage throws instead.
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "WebImage(" + url + ")";
    }
}
