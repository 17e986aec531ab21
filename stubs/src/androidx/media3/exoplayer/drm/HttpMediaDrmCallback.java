/* Stand-in for androidx.media3.exoplayer.drm.HttpMediaDrmCallback (stubs/): a MediaDrmCallback that would POST
 * license requests over HTTP with the given data source factory (no CDM ever makes one here). */
package androidx.media3.exoplayer.drm;

import androidx.annotation.Nullable;
import androidx.media3.datasource.HttpDataSource;

public final class HttpMediaDrmCallback implements MediaDrmCallback {

    @Nullable
    private final String defaultLicenseUrl;
    private final boolean forceDefaultLicenseUrl;
    private final HttpDataSource.Factory dataSourceFactory;

    public HttpMediaDrmCallback(@Nullable String defaultLicenseUrl, boolean forceDefaultLicenseUrl,
                                HttpDataSource.Factory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.forceDefaultLicenseUrl = forceDefaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Nullable
    @Override
    public String getLicenseUrl() {
        return defaultLicenseUrl;
    }

    public boolean isForceDefaultLicenseUrl() {
        return forceDefaultLicenseUrl;
    }

    public HttpDataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }
}
