/*
 * Builds download options from a media's meta JSON. On a background thread it reads the meta,
 * fetches the HLS master playlist the meta names, and lists video variants, then audio renditions,
 * then captions as tracks, with each track's remote URL kept in a parallel array. The result, or
 * an ErrorDescription mapped from the failure, is posted back to the looper of the thread that
 * called load, unless cancel ran first. One instance holds one callback and one cancelled flag, so
 * cancel applies to every load started on it.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.io.ByteStreams;
import com.ralronia.aegis.core.config.ConfigLoader;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a meta response into {@link DownloadOptionsImpl}: the media's info from the meta, and as
 * available tracks the video variants and audio renditions of its HLS ("h6") master playlist and its
 * captions (the meta's captions, else the playlist's subtitle renditions). Runs on a thread of its
 * own and answers on the thread that called {@link #load}.
 */
public class OptionsLoader {

    private static final String TAG = "OptionsLoader";
    /**
     * Used separately for connecting and for reading, so one fetch can take up to twice this long.
     */
    private static final int TIMEOUT_MS = 12000;
    /**
     * Matches NAME=value pairs; a quoted value may contain commas, so
     * CODECS="avc1.64001f,mp4a.40.2" is kept as one value, while an unquoted value runs to the
     * next comma.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** Track.groupId of caption tracks that are the meta's captions (streamIndex = index in them) */
    public static final String META_CAPTIONS_GROUP = "meta-captions";
    /** Track.groupId of video tracks (streamIndex = index among the master's variants) */
    public static final String VARIANTS_GROUP = "variants";

    /**
     * Both fields are written by cancel and load on the caller's thread and read inside the posted
     * delivery, hence volatile.
     */
    private volatile boolean cancelled;
    @Nullable
    private volatile OptionsDownloader.Callback callback;

    public OptionsLoader() {
    }

    /**
     * The callback is stored on the instance, so a result from any thread still running is
     * delivered to the callback set by the latest call.
     */
    public void load(Context context, String otp, String videoId, String metaResponseBody, String playbackInfo,
                     OptionsDownloader.Callback callback) {
        this.callback = callback;
        // Results go to the caller's looper when it has one; a caller without a looper gets them
        // on the main thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        Thread thread = new Thread(() -> {
            DownloadOptionsImpl options = null;
            ErrorDescription error = null;
            // Every failure is turned into an ErrorDescription here, so exactly one of result and
            // failure is non-null when delivery runs.
            try {
                options = buildOptions(otp, videoId, metaResponseBody, playbackInfo);
            } catch (ManifestException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                error = errorFor(e.statusCode, e);
            } catch (IOException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                // -1 means there is no HTTP status, so errorFor chooses the code from the
                // exception type alone.
                error = errorFor(-1, e);
            } catch (JSONException | RuntimeException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                error = errorFor(-1, e);
            }
            final DownloadOptionsImpl result = options;
            final ErrorDescription failure = error;
            handler.post(() -> {
                OptionsDownloader.Callback receiver = this.callback;
                // Cancellation is checked at delivery time on the callback thread; the network
                // work itself is not stopped, only its result is dropped.
                if (cancelled || receiver == null) {
                    return;
                }
                if (result != null) {
                    receiver.onOptionsReceived(result);
                } else {
                    receiver.onOptionsNotReceived(failure);
                }
            });
        }, "OptionsLoader");
        // A daemon thread does not keep the process alive while a slow fetch is pending.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * No callback is made after this.
     */
    public void cancel() {
        cancelled = true;
        // Clearing the callback also releases the caller; either condition alone stops delivery.
        callback = null;
    }

    // the codes OptionsDownloader uses for a failed meta request
    private static ErrorDescription errorFor(int statusCode, Exception e) {
        // A 404 maps to the invalid-request code, and a 503 to the server-error code. A 304 from
        // fetch is neither 4xx nor 5xx but is an IOException, so it gets the network I/O code, as
        // a timeout with status -1 does. A JSONException gets the general code.
        int errorCode;
        if (statusCode >= 400 && statusCode < 500) {
            errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META_INVALID_REQUEST;
        } else if (statusCode >= 500 && statusCode < 600) {
            errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META_SERVER_ERROR;
        } else if (e instanceof IOException) {
            errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META_NETWORK_IO_ERROR;
        } else {
            errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META;
        }
        // The status, -1 when there was none, travels with the description next to the code and
        // message.
        return new ErrorDescription(errorCode, ErrorMessages.getMessage(errorCode), statusCode);
    }

    private DownloadOptionsImpl buildOptions(String otp, String videoId, String meta, String playbackInfo)
            throws IOException, JSONException {
        ConfigLoader config = new ConfigLoader(meta);
        JSONObject metaJson = new JSONObject(meta);
        // A videoId passed in wins over the meta's own "id".
        String mediaId = videoId != null ? videoId : metaJson.optString("id", null);
        MediaInfo mediaInfo = new MediaInfo(1, mediaId, config.getTitle(), config.getDescription(),
                config.getDurationMillis());
        String manifestUrl = config.getManifest("h6");
        // Meta without an h6 manifest fails as a JSONException and so gets the general meta error
        // code.
        if (Logger.isEmpty(manifestUrl)) {
            throw new JSONException("meta has no h6 manifest");
        }

        List<Track> tracks = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        String master = fetch(manifestUrl);
        // A body that is not a playlist, such as an HTML error page returned with status 200, is
        // rejected as an IOException.
        if (!master.trim().startsWith("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + manifestUrl);
        }
        List<Map<String, String>> subtitles = new ArrayList<>();
        List<String> subtitleUrls = new ArrayList<>();
        // An #EXTINF line means the URL is already a media playlist, so the whole stream is one
        // video track with unknown size and bitrate, and its URL is the manifest itself.
        if (master.contains("#EXTINF")) {
            // a single media playlist: one video track
            tracks.add(new Track(0, Track.TYPE_VIDEO, -1, -1, -1, null, null, null, null, VARIANTS_GROUP, 0));
            urls.add(manifestUrl);
        } else {
            readMaster(master, manifestUrl, tracks, urls, subtitles, subtitleUrls);
        }

        // The meta's captions are preferred; the playlist's subtitle renditions are used only when
        // the meta lists none.
        ArrayList<?> captions = config.getCaptions(new ArrayList<Caption>());
        if (captions != null && !captions.isEmpty()) {
            for (int i = 0; i < captions.size(); i++) {
                Caption caption = (Caption) captions.get(i);
                // A track's id is its position in the array, because it is taken from
                // tracks.size() just before the add.
                tracks.add(new Track(tracks.size(), Track.TYPE_CAPTIONS, -1, -1, -1, caption.getLang(),
                        caption.getLabel(), null, "text/vtt", META_CAPTIONS_GROUP, i));
                urls.add(caption.getUrl());
            }
        } else {
            // subtitles is filled only by readMaster, so a single media playlist yields no caption
            // tracks from this branch.
            for (int i = 0; i < subtitles.size(); i++) {
                Map<String, String> attrs = subtitles.get(i);
                tracks.add(new Track(tracks.size(), Track.TYPE_CAPTIONS, -1, -1, -1, attrs.get("LANGUAGE"),
                        attrs.get("NAME"), null, "text/vtt", attrs.get("GROUP-ID"), i));
                urls.add(subtitleUrls.get(i));
            }
        }

        String posterUrl = null;
        int posterHeight = -1;
        // Only the first poster is kept; with none, the URL stays null and the height stays -1.
        ArrayList<?> posters = config.getPosters();
        if (posters != null && !posters.isEmpty()) {
            Posters poster = (Posters) posters.get(0);
            posterUrl = poster.getUrl();
            posterHeight = poster.getHeight();
        }
        String customData = metaJson.has("customData") ? metaJson.optString("customData") : null;
        // tracks and urls grew in step, so trackUrls[i] belongs to availableTracks[i].
        return new DownloadOptionsImpl(mediaInfo, tracks.toArray(new Track[0]), urls.toArray(new String[0]),
                customData, meta, manifestUrl, posterUrl, posterHeight, otp, playbackInfo);
    }

    // video tracks: the #EXT-X-STREAM-INF variants; audio tracks: the AUDIO #EXT-X-MEDIA renditions
    private static void readMaster(String master, String baseUrl, List<Track> tracks, List<String> urls,
                                   List<Map<String, String>> subtitles, List<String> subtitleUrls) {
        // Splits on LF or CRLF, so playlists with either line ending are read the same way.
        String[] lines = master.split("\r?\n");
        Map<String, String> audioCodecByGroup = new HashMap<>();
        List<Map<String, String>> audios = new ArrayList<>();
        int variantIndex = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attrs = attributes(line);
                // The variant's URI is the next line that is neither blank nor a tag; tag lines
                // passed over here are not read again, because the loop resumes after the URI.
                int j = i + 1;
                while (j < lines.length && (lines[j].trim().isEmpty() || lines[j].trim().startsWith("#"))) {
                    j++;
                }
                // A stream tag with no URI line after it ends the scan without adding that
                // variant.
                if (j >= lines.length) {
                    break;
                }
                int width = -1;
                int height = -1;
                String resolution = attrs.get("RESOLUTION");
                // "1280x720" gives width 1280 and height 720; a part that is not a number becomes
                // -1.
                if (resolution != null && resolution.contains("x")) {
                    width = parseInt(resolution.substring(0, resolution.indexOf('x')));
                    height = parseInt(resolution.substring(resolution.indexOf('x') + 1));
                }
                String videoCodec = null;
                String audioCodec = null;
                String codecs = attrs.get("CODECS");
                if (codecs != null) {
                    // Each codec is sorted by its MIME type: video types set videoCodec, other
                    // known types set audioCodec, and unknown ones are ignored. If a type appears
                    // twice, the last one wins.
                    for (String codec : codecs.split(",")) {
                        String c = codec.trim();
                        if (mimeOf(c) != null && mimeOf(c).startsWith("video/")) {
                            videoCodec = c;
                        } else if (mimeOf(c) != null) {
                            audioCodec = c;
                        }
                    }
                }
                String audioGroup = attrs.get("AUDIO");
                // Audio renditions carry no codec of their own, so the codec is remembered per
                // AUDIO group; a later variant in the same group overwrites it.
                if (audioGroup != null && audioCodec != null) {
                    audioCodecByGroup.put(audioGroup, audioCodec);
                }
                int bandwidth = parseInt(attrs.get("BANDWIDTH"));
                // The label is built from the height, for example "720p", and streamIndex counts
                // variants only, from 0.
                tracks.add(new Track(tracks.size(), Track.TYPE_VIDEO, height, width, bandwidth, null,
                        height > 0 ? height + "p" : null, videoCodec, mimeOf(videoCodec), VARIANTS_GROUP,
                        variantIndex++));
                urls.add(resolve(baseUrl, lines[j].trim()));
                i = j;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attrs = attributes(line);
                // Only AUDIO and SUBTITLES renditions are kept; other TYPE values are skipped.
                if ("AUDIO".equals(attrs.get("TYPE"))) {
                    audios.add(attrs);
                } else if ("SUBTITLES".equals(attrs.get("TYPE"))) {
                    subtitles.add(attrs);
                    String uri = attrs.get("URI");
                    subtitleUrls.add(uri == null ? null : resolve(baseUrl, uri));
                }
            }
        }
        // Audio tracks are appended after every variant, so they follow the video tracks in the
        // array whatever their order in the playlist.
        for (int i = 0; i < audios.size(); i++) {
            Map<String, String> attrs = audios.get(i);
            String group = attrs.get("GROUP-ID");
            // Null when no variant of this group declared an audio codec, in which case the MIME
            // type is null as well.
            String codec = audioCodecByGroup.get(group);
            tracks.add(new Track(tracks.size(), Track.TYPE_AUDIO, -1, -1, -1,
                    attrs.get("LANGUAGE"), attrs.get("NAME"), codec, mimeOf(codec), group, i));
            String uri = attrs.get("URI");
            // A rendition without a URI gets a null URL, so its media has no file of its own.
            urls.add(uri == null ? null : resolve(baseUrl, uri));
        }
    }

    @Nullable
    private static String mimeOf(@Nullable String codec) {
        if (codec == null) {
            return null;
        }
        // Matching is by lowercase prefix, so "AVC1.64001F" maps to video/avc; an unknown codec
        // gives null.
        String c = codec.toLowerCase();
        if (c.startsWith("avc1") || c.startsWith("avc3")) return "video/avc";
        if (c.startsWith("hvc1") || c.startsWith("hev1")) return "video/hevc";
        if (c.startsWith("vp09") || c.startsWith("vp9")) return "video/x-vnd.on2.vp9";
        if (c.startsWith("av01")) return "video/av01";
        if (c.startsWith("mp4a")) return "audio/mp4a-latm";
        if (c.startsWith("ac-3")) return "audio/ac3";
        if (c.startsWith("ec-3")) return "audio/eac3";
        if (c.startsWith("opus")) return "audio/opus";
        return null;
    }

    private static Map<String, String> attributes(String tagLine) {
        Map<String, String> attrs = new HashMap<>();
        // Only the text after the first ':' is scanned, so the tag name itself never becomes an
        // attribute.
        Matcher matcher = ATTRIBUTE.matcher(tagLine.substring(tagLine.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            // Surrounding quotes are removed; a name given twice keeps its last value.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attrs.put(matcher.group(1), value);
        }
        return attrs;
    }

    private static int parseInt(@Nullable String value) {
        try {
            // A missing or non-numeric value, such as an absent BANDWIDTH, becomes -1 rather than
            // failing the load.
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String resolve(String base, String reference) {
        // A relative reference such as v/720.m3u8 is resolved against the folder of the master's
        // URL; a malformed URL throws a RuntimeException, which load reports as a general meta
        // error.
        return URI.create(base).resolve(reference).toString();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("vdo-sdk", "Aegis/1.28.9");
            int code = conn.getResponseCode();
            // Any status outside 200–299 raises ManifestException so that errorFor can see the
            // status.
            if (code < 200 || code > 299) {
                throw new ManifestException(code, url);
            }
            try (InputStream in = conn.getInputStream()) {
                // The whole body is read into memory and decoded as UTF-8.
                return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
        } finally {
            // The connection is released on the error path as well.
            conn.disconnect();
        }
    }

    /** The manifest request was answered with an HTTP error. */
    private static final class ManifestException extends IOException {
        /**
         * The HTTP status, read by load and passed to errorFor.
         */
        final int statusCode;

        ManifestException(int statusCode, String url) {
            super("manifest response " + statusCode + " for " + url);
            this.statusCode = statusCode;
        }
    }
}
