/*
 * Request sender that tags each connection it configures with a Session-Type header of download.
 */
package com.ralronia.aegis.core.session;

import java.net.HttpURLConnection;

public class DownloadSessionClient extends RequestHandler {

    @Override
    protected void configure(HttpURLConnection conn) {
        conn.setRequestProperty("Session-Type", "download");
    }
}
