/*
 * Part of the ExoPlayer stand-in (stubs/), no media3 counterpart: reads an HLS master or media playlist through a
 * DataSource (http(s), local file, or a cache) with HlsPlaylists for its variants, audio renditions and duration,
 * and opens the first media segment, as a player that starts playing would.
 */
package androidx.media3.exoplayer;

import android.net.Uri;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.offline.HlsPlaylists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class HlsPlaylistReader {

    static final class Result {
        /** Variants and audio renditions (none when the playlist read is a media playlist). */
        final HlsPlaylists.Master master;
        final long durationMs;
        final boolean live;

        Result(HlsPlaylists.Master master, HlsPlaylists.Media media) {
            this.master = master;
            this.durationMs = Math.round(media.durationSec * 1000);
            this.live = !media.ended;
        }
    }

    private HlsPlaylistReader() {}

    static Result read(Uri uri, DataSource.Factory dataSourceFactory) throws IOException {
        String location = uri.toString();
        String text = fetchPlaylist(location, dataSourceFactory);
        HlsPlaylists.Master master = HlsPlaylists.parseMaster(text, location);
        if (!master.variants.isEmpty()) {
            location = master.variants.get(0).uri;
            text = fetchPlaylist(location, dataSourceFactory);
        }
        HlsPlaylists.Media media = HlsPlaylists.parseMedia(text, location);
        for (HlsPlaylists.Resource resource : media.resources) {
            if (!resource.inAttribute) {
                fetch(resource.uri, dataSourceFactory, true);
                return new Result(master, media);
            }
        }
        throw new ParserException("No segments in media playlist " + location);
    }

    private static String fetchPlaylist(String location, DataSource.Factory factory) throws IOException {
        String text = fetch(location, factory, false);
        if (!HlsPlaylists.isPlaylist(text)) {
            throw new ParserException("Input does not start with the #EXTM3U header: " + location);
        }
        return text;
    }

    /** Reads a whole resource, or only its first bytes when {@code probe} (a media segment). */
    private static String fetch(String location, DataSource.Factory factory, boolean probe) throws IOException {
        DataSource dataSource = factory.createDataSource();
        try {
            dataSource.open(new DataSpec(Uri.parse(location)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
                out.write(buffer, 0, n);
                if (probe) break;
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            dataSource.close();
        }
    }
}
