/*
 * Media3 data source that sends each open to an HTTP source for http and https URIs and to a file
 * source for every other scheme. The scheme saved by open then decides which delegate serves read,
 * getUri and close, so calls must come in the order open, read, close. Transfer events are
 * reported around the delegates: initializing and started in open, bytes in read, ended in close.
 * The nested factory creates one instance per call, carrying its user agent.
 */
package com.ralronia.aegis.core.data;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;

public class RoutingDataSource extends BaseDataSource {

    // Scheme of the uri last passed to open(), decides which source handles the calls
    String scheme;
    /**
     * Set only after a delegate opens successfully, so close reports transferEnded only when
     * transferStarted was reported.
     */
    boolean opened;
    DefaultHttpDataSource httpSource;
    FileDataSource fileSource;

    public RoutingDataSource(@Nullable String userAgent) {
        // true marks this as a network source for the transfer listener callbacks.
        super(true);
        this.httpSource = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .createDataSource();
        this.fileSource = new FileDataSource.Factory().createDataSource();
    }

    @Override
    public void close() throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        // Before any open the scheme is null, so close goes to the file source.
        try {
            if("http".equals(scheme) || "https".equals(scheme))
                httpSource.close();
            else
                fileSource.close();
        } finally {
            // Runs even if the delegate's close throws, so the end event is not lost.
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        if("http".equals(scheme) || "https".equals(scheme))
            return httpSource.getUri();
        else
            return fileSource.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        // The comparison is exact and case-sensitive; a null scheme, "file" or "content" all go to
        // FileDataSource.
        scheme = dataSpec.uri.getScheme();
        // If the delegate open below throws, opened stays false and no start event is sent.
        transferInitializing(dataSpec);
        long length;
        if("http".equals(scheme) || "https".equals(scheme))
            length = httpSource.open(dataSpec);
        else
            length = fileSource.open(dataSpec);
        opened = true;
        transferStarted(dataSpec);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        int read;
        if("http".equals(scheme) || "https".equals(scheme))
            read = httpSource.read(buffer, offset, length);
        else
            read = fileSource.read(buffer, offset, length);
        // End of input comes back as a negative value, so only real byte counts reach the
        // listeners.
        if (read > 0)
            bytesTransferred(read);
        return read;
    }

    public final static class RoutingDataSourceFactory implements DataSource.Factory {

        /**
         * Null until setUserAgent is called; it is passed as is to DefaultHttpDataSource.Factory.
         */
        private String userAgent;

        @Override
        public RoutingDataSource createDataSource() {
            return new RoutingDataSource(userAgent);
        }

        public RoutingDataSourceFactory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }
    }
}
