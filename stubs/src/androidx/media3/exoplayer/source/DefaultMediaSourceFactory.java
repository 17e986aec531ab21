/* Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (stubs/): holds the data source factory
 * the player reads media through and the load error policy its loads follow. */
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private DataSource.Factory dataSourceFactory;
    @Nullable private LoadErrorHandlingPolicy loadErrorHandlingPolicy;

    /** Reads http(s) with DefaultHttpDataSource and local files with FileDataSource. */
    public DefaultMediaSourceFactory(Context context) {
        this(new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory()));
    }

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    @Override
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        // A null policy is stored here, but media3 rejects null with a NullPointerException.
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        return this;
    }

    /** The policy set, or null (then a failed load is not retried). */
    @Nullable
    public LoadErrorHandlingPolicy getLoadErrorHandlingPolicy() {
        return loadErrorHandlingPolicy;
    }
}
