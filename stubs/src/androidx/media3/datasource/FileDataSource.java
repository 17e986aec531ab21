/* Stand-in for androidx.media3.datasource.FileDataSource (stubs/): reads local files (file:// URIs or plain paths)
 * with RandomAccessFile. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource extends BaseDataSource {

    /* what read() returns at the end of the data (C.RESULT_END_OF_INPUT in the library) */
    private static final int END_OF_INPUT = -1;

    public static final class Factory implements DataSource.Factory {
        @Override
        public FileDataSource createDataSource() {
            return new FileDataSource();
        }
    }

    /** Thrown when a file cannot be opened or read. */
    public static class FileDataSourceException extends DataSourceException {
        public FileDataSourceException(@Nullable String message, @Nullable Throwable cause, int reason) {
            super(message, cause, reason);
        }
    }

    @Nullable
    private RandomAccessFile file;
    @Nullable
    private Uri uri;
    private long bytesRemaining;

    /**
     * No transfer events reach listeners here, unlike the library's source, which reports opening,
     * bytes read and closing.
     */
    public FileDataSource() {
        super(false);
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        uri = dataSpec.uri;
        String path = uri.getPath();
        if (path == null) {
            throw new FileDataSourceException("No path in " + uri, null, 2000);
        }
        File f = new File(path);
        try {
            file = new RandomAccessFile(f, "r");
            // The DataSpec's position and length are ignored, so the whole file is read from its
            // start, whereas the library seeks to the position and reads at most the given length.
            bytesRemaining = file.length();
        } catch (IOException e) {
            closeQuietly();
            throw new FileDataSourceException("Cannot open " + f + ": " + e, e, 2005);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws FileDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (file == null) {
            throw new FileDataSourceException("Not open", null, 1000);
        }
        if (bytesRemaining == 0) {
            return END_OF_INPUT;
        }
        try {
            int read = file.read(buffer, offset, (int) Math.min(length, bytesRemaining));
            if (read < 0) {
                return END_OF_INPUT;
            }
            bytesRemaining -= read;
            return read;
        } catch (IOException e) {
            throw new FileDataSourceException("Read failed: " + e, e, 2000);
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException("Close failed: " + e, e, 2000);
        } finally {
            file = null;
        }
    }

    private void closeQuietly() {
        try {
            close();
        } catch (FileDataSourceException ignored) {
            // already failing
        }
    }
}
