/* Stand-in for androidx.media3.exoplayer.hls.offline.HlsDownloader (stubs/): fetches an HLS stream into the cache
 * of a CacheDataSource.Factory: the master playlist, every variant and rendition media playlist, then their
 * segments (keys, init sections) ordered by start time, so the start of every stream comes first. */
package androidx.media3.exoplayer.hls.offline;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.offline.HlsPlaylists;
import androidx.media3.exoplayer.offline.SegmentDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class HlsDownloader extends SegmentDownloader {

    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory) {
        super(mediaItem, cacheDataSourceFactory);
    }

    @Override
    protected List<String> getSegments(DataSource dataSource, Uri manifestUri) throws IOException {
        String location = manifestUri.toString();
        String text = fetchText(dataSource, location);
        if (!HlsPlaylists.isPlaylist(text)) {
            throw new IOException("Not an HLS playlist: " + location);
        }
        List<HlsPlaylists.Resource> resources = new ArrayList<>();
        if (HlsPlaylists.isMediaPlaylist(text)) {
            resources.addAll(HlsPlaylists.parseMedia(text, location).resources);
        } else {
            HlsPlaylists.Master master = HlsPlaylists.parseMaster(text, location);
            List<String> mediaUris = new ArrayList<>();
            // This method takes no stream keys, so it fetches every variant and every audio and
            // subtitle rendition with a URI. The library narrows a master playlist to the
            // request's stream keys when there are any.
            for (HlsPlaylists.Variant variant : master.variants) {
                mediaUris.add(variant.uri);
            }
            for (HlsPlaylists.Rendition rendition : master.audios) {
                if (rendition.uri != null) {
                    mediaUris.add(rendition.uri);
                }
            }
            for (HlsPlaylists.Rendition rendition : master.subtitles) {
                if (rendition.uri != null) {
                    mediaUris.add(rendition.uri);
                }
            }
            for (String mediaUri : mediaUris) {
                resources.addAll(HlsPlaylists.parseMedia(fetchText(dataSource, mediaUri), mediaUri).resources);
            }
        }
        resources.sort(Comparator.comparingDouble(r -> r.startTimeSec));
        List<String> uris = new ArrayList<>();
        for (HlsPlaylists.Resource resource : resources) {
            uris.add(resource.uri);
        }
        return uris;
    }
}
