/* Stand-in for androidx.media3.datasource.HttpDataSource (stubs/): the HTTP data source type, its factory and its
 * exceptions (HttpDataSourceException and subclasses are IOExceptions). */
package androidx.media3.datasource;

import androidx.annotation.Nullable;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    class HttpDataSourceException extends DataSourceException {

        /** The DataSpec that was being opened or read. */
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, @Nullable IOException cause, DataSpec dataSpec, int reason) {
            super(message, cause, reason);
            this.dataSpec = dataSpec;
        }
    }

    /** Thrown when a cleartext (http) request is not permitted. */
    final class CleartextNotPermittedException extends HttpDataSourceException {
        public CleartextNotPermittedException(IOException cause, DataSpec dataSpec) {
            super("Cleartext HTTP traffic not permitted", cause, dataSpec, 2007);
        }
    }

    /** Thrown when the server answers with a status code outside 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;
        @Nullable
        public final String responseMessage;
        public final byte[] responseBody;

        public InvalidResponseCodeException(int responseCode, @Nullable String responseMessage,
                                            DataSpec dataSpec, byte[] responseBody) {
            super("Response code: " + responseCode, null, dataSpec, 2004);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.responseBody = responseBody;
        }
    }
}
