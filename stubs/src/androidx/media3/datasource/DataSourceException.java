/* Stand-in for androidx.media3.datasource.DataSourceException (stubs/): an IOException of a data source, with the
 * position-out-of-range check the retry policy uses. */
package androidx.media3.datasource;

import androidx.annotation.Nullable;

import java.io.IOException;

public class DataSourceException extends IOException {

    /** The requested position was beyond the end of the resource. */
    public static final int REASON_POSITION_OUT_OF_RANGE = 2008;
    public static final int REASON_UNSPECIFIED = 1000;

    public final int reason;

    public DataSourceException(int reason) {
        this.reason = reason;
    }

    public DataSourceException(@Nullable String message, @Nullable Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    /** True if the exception, or one of its causes, is a DataSourceException for a position out of range. */
    public static boolean isCausedByPositionOutOfRange(IOException e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof DataSourceException
                    && ((DataSourceException) cause).reason == REASON_POSITION_OUT_OF_RANGE) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }
}
