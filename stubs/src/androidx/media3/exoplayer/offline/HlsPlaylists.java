/* Part of the download and player stand-ins (stubs/), no media3 counterpart of this name: reads HLS master and
 * media playlists line by line (variants, renditions, segment/key/map URIs with their lines, duration, end), so that
 * DownloadManager and HlsDownloader can fetch them and rewrite the lines, and the player (HlsPlaylistReader) can
 * read its tracks and duration. */
package androidx.media3.exoplayer.offline;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.ParserException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylists {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"[^\"]*\"");

    private HlsPlaylists() {
    }

    /** A variant (#EXT-X-STREAM-INF) of a master playlist. */
    public static final class Variant {
        public final int tagLine;
        public final int uriLine;
        public final Map<String, String> attributes;
        /** The media playlist URI, resolved against the master's. */
        public final String uri;

        Variant(int tagLine, int uriLine, Map<String, String> attributes, String uri) {
            this.tagLine = tagLine;
            this.uriLine = uriLine;
            this.attributes = attributes;
            this.uri = uri;
        }

        public int getBandwidth() {
            return parseInt(attributes.get("AVERAGE-BANDWIDTH"), parseInt(attributes.get("BANDWIDTH"), -1));
        }

        public int getWidth() {
            String resolution = attributes.get("RESOLUTION");
            return resolution != null && resolution.contains("x")
                    ? parseInt(resolution.substring(0, resolution.indexOf('x')), -1) : -1;
        }

        public int getHeight() {
            String resolution = attributes.get("RESOLUTION");
            return resolution != null && resolution.contains("x")
                    ? parseInt(resolution.substring(resolution.indexOf('x') + 1), -1) : -1;
        }
    }

    /** A rendition (#EXT-X-MEDIA) of a master playlist. */
    public static final class Rendition {
        public final int tagLine;
        public final Map<String, String> attributes;
        /** The rendition's media playlist, resolved; null when it has none (e.g. muxed in the variants). */
        @Nullable
        public final String uri;

        Rendition(int tagLine, Map<String, String> attributes, @Nullable String uri) {
            this.tagLine = tagLine;
            this.attributes = attributes;
            this.uri = uri;
        }
    }

    public static final class Master {
        public final List<String> lines;
        public final List<Variant> variants = new ArrayList<>();
        public final List<Rendition> audios = new ArrayList<>();
        public final List<Rendition> subtitles = new ArrayList<>();

        Master(List<String> lines) {
            this.lines = lines;
        }
    }

    /** A URI a media playlist refers to: a segment line, or the URI attribute of #EXT-X-KEY / #EXT-X-MAP. */
    public static final class Resource {
        public final int line;
        public final boolean inAttribute;
        public final String uri;
        /** Start time of the segment (or of the segment the key/map precedes), in seconds. */
        public final double startTimeSec;

        Resource(int line, boolean inAttribute, String uri, double startTimeSec) {
            this.line = line;
            this.inAttribute = inAttribute;
            this.uri = uri;
            this.startTimeSec = startTimeSec;
        }
    }

    public static final class Media {
        public final List<String> lines;
        public final List<Resource> resources = new ArrayList<>();
        public double durationSec;
        /** Whether it has #EXT-X-ENDLIST (else it is live). */
        public boolean ended;

        Media(List<String> lines) {
            this.lines = lines;
        }
    }

    public static boolean isPlaylist(String text) {
        return text.trim().startsWith("#EXTM3U");
    }

    /** A media playlist lists segments; a master playlist lists variants. */
    public static boolean isMediaPlaylist(String text) {
        return text.contains("#EXTINF") || text.contains("#EXT-X-TARGETDURATION");
    }

    public static Master parseMaster(String text, String baseUri) throws ParserException {
        Master master = new Master(lines(text));
        List<String> lines = master.lines;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attrs = attributes(line);
                int j = i + 1;
                while (j < lines.size() && (lines.get(j).trim().isEmpty() || lines.get(j).trim().startsWith("#"))) {
                    j++;
                }
                if (j >= lines.size()) {
                    throw new ParserException("Variant without URI in " + baseUri);
                }
                master.variants.add(new Variant(i, j, attrs, resolve(baseUri, lines.get(j).trim())));
                i = j;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attrs = attributes(line);
                String uri = attrs.get("URI");
                Rendition rendition = new Rendition(i, attrs, uri == null ? null : resolve(baseUri, uri));
                if ("AUDIO".equals(attrs.get("TYPE"))) {
                    master.audios.add(rendition);
                } else if ("SUBTITLES".equals(attrs.get("TYPE"))) {
                    master.subtitles.add(rendition);
                }
            }
        }
        return master;
    }

    public static Media parseMedia(String text, String baseUri) throws ParserException {
        Media media = new Media(lines(text));
        List<String> lines = media.lines;
        double time = 0;
        double pendingDuration = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    pendingDuration = Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    throw new ParserException("Bad #EXTINF in " + baseUri);
                }
            } else if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> attrs = attributes(line);
                String uri = attrs.get("URI");
                boolean fetchable = uri != null && !"NONE".equals(attrs.get("METHOD"))
                        && !uri.startsWith("data:") && !uri.startsWith("skd:");
                if (fetchable) {
                    media.resources.add(new Resource(i, true, resolve(baseUri, uri), time));
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                media.ended = true;
            } else if (!line.startsWith("#")) {
                media.resources.add(new Resource(i, false, resolve(baseUri, line), time));
                time += pendingDuration;
                pendingDuration = 0;
            }
        }
        media.durationSec = time;
        return media;
    }

    /** The line with its URI (segment line or URI="..." attribute) replaced by newUri. */
    public static String replaceUri(String line, boolean inAttribute, String newUri) {
        if (!inAttribute) {
            return newUri;
        }
        return URI_ATTRIBUTE.matcher(line).replaceFirst(Matcher.quoteReplacement("URI=\"" + newUri + "\""));
    }

    /** The tag line with one attribute removed (e.g. SUBTITLES of a variant whose subtitles are not kept). */
    public static String removeAttribute(String line, String name) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return line;
        }
        Matcher m = ATTRIBUTE.matcher(line.substring(colon + 1));
        StringBuilder sb = new StringBuilder(line.substring(0, colon + 1));
        boolean first = true;
        while (m.find()) {
            if (m.group(1).equals(name)) {
                continue;
            }
            sb.append(first ? "" : ",").append(m.group(1)).append('=').append(m.group(2));
            first = false;
        }
        return sb.toString();
    }

    public static String resolve(String base, String reference) {
        reference = reference.trim();
        try {
            return URI.create(base).resolve(reference).toString();
        } catch (IllegalArgumentException e) {
            // not a valid URI (e.g. a local path with spaces): a relative reference goes into base's folder
            boolean relative = !reference.startsWith("/") && Uri.parse(reference).getScheme() == null;
            return relative ? base.substring(0, base.lastIndexOf('/') + 1) + reference : reference;
        }
    }

    public static Map<String, String> attributes(String tagLine) {
        int colon = tagLine.indexOf(':');
        Map<String, String> attrs = new LinkedHashMap<>();
        if (colon < 0) {
            return attrs;
        }
        Matcher matcher = ATTRIBUTE.matcher(tagLine.substring(colon + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attrs.put(matcher.group(1), value);
        }
        return Collections.unmodifiableMap(attrs);
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        Collections.addAll(lines, text.split("\r?\n"));
        return lines;
    }

    private static int parseInt(@Nullable String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
