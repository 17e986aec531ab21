/* Stand-in for androidx.media3.exoplayer.offline.SegmentDownloader (stubs/): base of the HLS and DASH downloaders.
 * It reads the manifest(s) and then every segment through a CacheDataSource of the given factory, so each
 * resource ends up whole in that factory's cache; progress is reported after each resource. */
package androidx.media3.exoplayer.offline;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

public abstract class SegmentDownloader implements Downloader {

    protected final MediaItem mediaItem;
    private final CacheDataSource.Factory cacheDataSourceFactory;
    private volatile boolean cancelled;
    private long bytesDownloaded;
    private int resourcesDone;
    private int resourcesTotal;
    private ProgressListener progressListener;

    protected SegmentDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory) {
        if (mediaItem.localConfiguration == null) {
            throw new IllegalArgumentException("MediaItem has no uri");
        }
        this.mediaItem = mediaItem;
        this.cacheDataSourceFactory = cacheDataSourceFactory;
    }

    /**
     * The segment URIs to fetch, in order. Implementations read their manifests with fetchText (which counts them
     * as downloaded resources).
     */
    protected abstract List<String> getSegments(DataSource dataSource, Uri manifestUri) throws IOException;

    @Override
    public final void download(ProgressListener progressListener) throws IOException {
        this.progressListener = progressListener;
        bytesDownloaded = 0;
        resourcesDone = 0;
        resourcesTotal = 0;
        DataSource dataSource = cacheDataSourceFactory.createDataSource();
        Set<String> uris = new LinkedHashSet<>(getSegments(dataSource, mediaItem.localConfiguration.uri));
        for (MediaItem.SubtitleConfiguration subtitle : mediaItem.localConfiguration.subtitleConfigurations) {
            uris.add(subtitle.uri.toString());
        }
        resourcesTotal = resourcesDone + uris.size();
        for (String uri : new ArrayList<>(uris)) {
            fetch(dataSource, uri, null);
        }
        if (progressListener != null) {
            progressListener.onProgress(bytesDownloaded, bytesDownloaded, 100f);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /** Reads a manifest through the cache and returns its text (progress is reported from the segments on). */
    protected final String fetchText(DataSource dataSource, String uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(dataSource, uri, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void fetch(DataSource dataSource, String uri, ByteArrayOutputStream out) throws IOException {
        checkCancelled();
        byte[] buffer = new byte[16 * 1024];
        try {
            dataSource.open(new DataSpec(Uri.parse(uri)));
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                checkCancelled();
                bytesDownloaded += read;
                if (out != null) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            dataSource.close();
        }
        resourcesDone++;
        if (out == null && progressListener != null) {
            float percent = resourcesTotal == 0 ? 0f : Math.min(100f, resourcesDone * 100f / resourcesTotal);
            progressListener.onProgress(C.LENGTH_UNSET, bytesDownloaded, percent);
        }
        checkCancelled();
    }

    private void checkCancelled() {
        if (cancelled) {
            throw new CancellationException("Download cancelled");
        }
    }
}
