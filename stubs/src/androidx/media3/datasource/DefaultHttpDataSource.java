/* Stand-in for androidx.media3.datasource.DefaultHttpDataSource (stubs/): reads http(s) URIs whole with
 * java.net.HttpURLConnection. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
    /* what read() returns at the end of the data (C.RESULT_END_OF_INPUT in the library) */
    private static final int END_OF_INPUT = -1;

    /**
     * The library's factory can also set timeouts, request headers and redirect rules; this one
     * takes only a user agent, so every source it creates uses the fixed 8000 ms connect and read
     * timeouts.
     */
    public static final class Factory implements HttpDataSource.Factory {

        @Nullable
        private String userAgent;

        public Factory setUserAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent);
        }
    }

    @Nullable
    private final String userAgent;
    @Nullable
    private DataSpec dataSpec;
    @Nullable
    private HttpURLConnection connection;
    @Nullable
    private InputStream inputStream;
    private long bytesRemaining;

    DefaultHttpDataSource(@Nullable String userAgent) {
        super(true);
        this.userAgent = userAgent;
    }

    /**
     * Unlike the library's DefaultHttpDataSource, open, read and close here never call
     * transferInitializing, transferStarted, bytesTransferred or transferEnded, so
     * TransferListeners added to this source hear of no transfer; the resource is always requested
     * whole, from its start.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        String scheme = dataSpec.uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new HttpDataSourceException("Unsupported scheme: " + dataSpec.uri, null, dataSpec, 1004);
        }
        int responseCode;
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
            conn.setInstanceFollowRedirects(true);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect: " + e, e, dataSpec, 2001);
        }
        connection = conn;
        if (responseCode < 200 || responseCode > 299) {
            byte[] body = new byte[0];
            try {
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    body = readAll(err);
                }
            } catch (IOException ignored) {
                // body stays empty
            }
            String message = null;
            try {
                message = conn.getResponseMessage();
            } catch (IOException ignored) {
                // no message
            }
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, message, dataSpec, body);
        }
        long contentLength = conn.getContentLengthLong();
        try {
            inputStream = conn.getInputStream();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to read: " + e, e, dataSpec, 2001);
        }
        bytesRemaining = contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (inputStream == null) {
            throw new HttpDataSourceException("Not open", null, dataSpec, 1000);
        }
        if (bytesRemaining == 0) {
            return END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
        int read;
        try {
            read = inputStream.read(buffer, offset, toRead);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed: " + e, e, dataSpec, 2001);
        }
        if (read < 0) {
            return END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return connection == null || dataSpec == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() throws HttpDataSourceException {
        closeConnection();
    }

    private void closeConnection() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            inputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
