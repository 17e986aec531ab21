/* Stand-in for org.chromium.net.CronetEngine (stubs/): no Cronet network stack here. The engine hands every URL on
 * to java.net (openConnection opens the URL as is, so HTTPS gives an HttpsURLConnection); the Builder's protocol
 * switches (Brotli, HTTP/2, QUIC) have nothing to switch and are accepted as given. */
package org.chromium.net;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class CronetEngine {

    private CronetEngine() {
    }

    /** Opens {@code url} with java.net, exactly as {@code url.openConnection()}. */
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    public static class Builder {

        /**
         * The context is ignored here; Cronet's builder uses it to find its provider.
         */
        public Builder(Context context) {
        }

        public Builder enableBrotli(boolean value) {
            return this;
        }

        public Builder enableHttp2(boolean value) {
            return this;
        }

        public Builder enableQuic(boolean value) {
            return this;
        }

        public CronetEngine build() {
            return new CronetEngine();
        }
    }
}
