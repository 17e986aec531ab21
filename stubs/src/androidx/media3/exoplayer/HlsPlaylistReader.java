/*
 * Part of the ExoPlayer stand-in (stubs/), no media3 counterpart: reads an HLS master or media playlist through a
 * DataSource (http(s), local file, or a cache) for its variants, audio renditions and duration, and opens the
 * first media segment, as a player that starts playing would.
 */
package androidx.media3.exoplayer;

import android.net.Uri;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HlsPlaylistReader {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    static final class Variant {
        int bandwidth = -1;
        int width = -1;
        int height = -1;
        String codecs;
        String uri;
    }

    static final class Rendition {
        String language;
        String name;
    }

    static final class Result {
        final List<Variant> variants = new ArrayList<>();
        final List<Rendition> audios = new ArrayList<>();
        long durationMs;
        boolean live;
    }

    private HlsPlaylistReader() {}

    static Result read(Uri uri, DataSource.Factory dataSourceFactory) throws IOException {
        Result result = new Result();
        String location = uri.toString();
        String master = fetch(location, dataSourceFactory, false);
        String mediaLocation = location;
        String media = master;
        parseMaster(master, location, result);
        if (!result.variants.isEmpty()) {
            mediaLocation = result.variants.get(0).uri;
            media = fetch(mediaLocation, dataSourceFactory, false);
        }
        String firstSegment = parseMedia(media, mediaLocation, result);
        fetch(firstSegment, dataSourceFactory, true);
        return result;
    }

    private static void checkHeader(String text, String location) throws ParserException {
        if (!text.trim().startsWith("#EXTM3U")) {
            throw new ParserException("Input does not start with the #EXTM3U header: " + location);
        }
    }

    private static void parseMaster(String text, String location, Result result) throws ParserException {
        checkHeader(text, location);
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attrs = attributes(line.substring(line.indexOf(':') + 1));
                Variant variant = new Variant();
                variant.bandwidth = parseInt(attrs.get("AVERAGE-BANDWIDTH"), parseInt(attrs.get("BANDWIDTH"), -1));
                variant.codecs = attrs.get("CODECS");
                String resolution = attrs.get("RESOLUTION");
                if (resolution != null && resolution.contains("x")) {
                    variant.width = parseInt(resolution.substring(0, resolution.indexOf('x')), -1);
                    variant.height = parseInt(resolution.substring(resolution.indexOf('x') + 1), -1);
                }
                while (++i < lines.length && (lines[i].trim().isEmpty() || lines[i].trim().startsWith("#"))) {
                    // skip to the variant's URI line
                }
                if (i >= lines.length) throw new ParserException("Variant without URI in " + location);
                variant.uri = resolve(location, lines[i].trim());
                result.variants.add(variant);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attrs = attributes(line.substring(line.indexOf(':') + 1));
                if ("AUDIO".equals(attrs.get("TYPE"))) {
                    Rendition rendition = new Rendition();
                    rendition.language = attrs.get("LANGUAGE");
                    rendition.name = attrs.get("NAME");
                    result.audios.add(rendition);
                }
            }
        }
    }

    /** Reads duration and liveness of a media playlist; returns the location of its first segment. */
    private static String parseMedia(String text, String location, Result result) throws ParserException {
        checkHeader(text, location);
        double seconds = 0;
        boolean segments = false;
        boolean ended = false;
        String firstSegment = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (segments && firstSegment == null && !line.isEmpty() && !line.startsWith("#")) {
                firstSegment = resolve(location, line);
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    throw new ParserException("Bad #EXTINF in " + location);
                }
                segments = true;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        if (!segments || firstSegment == null) throw new ParserException("No segments in media playlist " + location);
        result.durationMs = Math.round(seconds * 1000);
        result.live = !ended;
        return firstSegment;
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> attrs = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            attrs.put(matcher.group(1), value);
        }
        return attrs;
    }

    private static int parseInt(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String resolve(String base, String reference) {
        if (Uri.parse(reference).getScheme() != null) return reference;
        try {
            return URI.create(base).resolve(reference).toString();
        } catch (IllegalArgumentException e) {
            // a local path that is not a valid URI (e.g. with spaces): resolve against its folder
            return reference.startsWith("/") ? reference : base.substring(0, base.lastIndexOf('/') + 1) + reference;
        }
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
