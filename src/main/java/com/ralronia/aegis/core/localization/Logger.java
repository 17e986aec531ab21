package com.ralronia.aegis.core.localization;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.ralronia.aegis.core.watermark.WatermarkConfig;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's logging and small string helpers (tokens, playback info encodings, watermark annotations).
 * All members are static.
 */
public final class Logger {

    /** Characters an OTP or a JWT may hold (URL-safe and standard Base64 alphabets, dots). */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[A-Za-z0-9._~+/=-]+");

    private static final Pattern BASE64_URL_PART = Pattern.compile("[A-Za-z0-9_=-]*");

    private Logger() {
    }

    // ---------------------------------------------------------------------------------------
    // logging
    // ---------------------------------------------------------------------------------------

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Logs how the next request goes out: through the Cronet engine ({@code useProxy}) or a plain
     * connection, and over which kind of network.
     */
    public static void logNetworkMode(Context context, boolean useProxy) {
        String network = "unknown";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
            if (caps == null) {
                network = "none";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                network = "wifi";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                network = "cellular";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                network = "ethernet";
            }
        } catch (RuntimeException e) {
            // no permission to read the network state: log the mode only
        }
        debug("Network", "mode = " + (useProxy ? "cronet" : "direct") + ", network = " + network);
    }

    // ---------------------------------------------------------------------------------------
    // strings and tokens
    // ---------------------------------------------------------------------------------------

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * @return {@code s} cut to at most {@code maxLength} characters (null stays null)
     */
    public static String truncate(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, Math.max(0, maxLength));
    }

    /**
     * A JWT: three dot-separated Base64url parts, the first two non-empty, the first (header) a JSON
     * object.
     */
    public static boolean isJwt(String token) {
        if (token == null) {
            return false;
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return false;
        }
        for (String part : parts) {
            if (!BASE64_URL_PART.matcher(part).matches()) {
                return false;
            }
        }
        try {
            String header = new String(Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
            new JSONObject(header);
            return true;
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    /**
     * A token the SDK accepts (an OTP or a JWT): a non-empty string of letters, digits and
     * {@code . _ ~ + / = -} only (no spaces or other characters).
     */
    public static boolean isValidToken(String token) {
        return token != null && TOKEN_PATTERN.matcher(token).matches();
    }

    /**
     * A stable media id for a media URL given by the app: 32 hex characters derived from the URL
     * (a name-based UUID without dashes), the same for the same URL.
     */
    public static String mediaIdFromUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("media url is null");
        }
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    // ---------------------------------------------------------------------------------------
    // encodings
    // ---------------------------------------------------------------------------------------

    /** Base64 (URL-safe, no wrap) of {@code {"otp": otp}}. */
    public static String encodeOtp(String otp) throws UnsupportedEncodingException, JSONException {
        return encodeJson("otp", otp, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Base64 (URL-safe, no wrap) of {@code {"token": id}}. */
    public static String encodeVideoId(String id) throws UnsupportedEncodingException, JSONException {
        return encodeJson("token", id, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The playback info of a video id: Base64 (standard alphabet, no wrap) of {@code {"videoId": id}}. */
    public static String toPlaybackInfo(String videoId) throws UnsupportedEncodingException, JSONException {
        return encodeJson("videoId", videoId, Base64.NO_WRAP);
    }

    /** The video id in a playback info made by {@link #toPlaybackInfo}. */
    public static String getMediaId(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        if (playbackInfo == null) {
            throw new JSONException("playbackInfo is null");
        }
        String json = new String(Base64.decode(playbackInfo, Base64.DEFAULT), "UTF-8");
        return new JSONObject(json).getString("videoId");
    }

    /** Same as {@link #getMediaId(String)}. */
    public static String parsePlaybackInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        return getMediaId(playbackInfo);
    }

    private static String encodeJson(String key, String value, int flags)
            throws UnsupportedEncodingException, JSONException {
        if (value == null) {
            throw new JSONException(key + " is null");
        }
        String json = new JSONObject().put(key, value).toString();
        return Base64.encodeToString(json.getBytes("UTF-8"), flags);
    }

    // ---------------------------------------------------------------------------------------
    // watermarks
    // ---------------------------------------------------------------------------------------

    /**
     * Parses watermark annotations (the decoded annotation broadcast) into {@link WatermarkConfig}s.
     * <p>
     * Format: a JSON array (a single object is taken as an array of one) of objects:
     * <pre>
     * {
     *   "type":  "rtext" | "text",  // rtext: moves to a random place every "show" ms;
     *                               // text: stays at x/y. Other types are skipped.
     *   "text":  "user@example.com", // required
     *   "color": "0xRRGGBB" | "#RRGGBB" | "0xAARRGGBB", // default "0xFFFFFF" (white)
     *   "alpha": 0.8,               // opacity 0..1, default 0.8
     *   "size":  15,                // text size in dp, default 15
     *   "show":  5000,              // ms shown at one place ("interval" is read if "show" is absent), default 5000
     *   "hide":  0,                 // ms hidden between two showings ("skip" is read if "hide" is absent),
     *                               // default 0 (always shown)
     *   "x": "10%", "y": "20%"      // text only: place in percent of the free area, negative from the
     *                               // right/bottom edge; missing or 0 = random place
     * }
     * </pre>
     *
     * @throws JSONException when the JSON or a required field or a colour is malformed
     */
    public static WatermarkConfig[] parseWatermarks(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("annotation is null");
        }
        String trimmed = json.trim();
        JSONArray array = trimmed.startsWith("{")
                ? new JSONArray().put(new JSONObject(trimmed))
                : new JSONArray(trimmed);
        List<WatermarkConfig> configs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String type = item.optString("type", "rtext");
            if (!"rtext".equals(type) && !"text".equals(type)) {
                continue;
            }
            String text = item.getString("text");
            int color = parseColor(item.optString("color", "0xFFFFFF"));
            double alpha = item.optDouble("alpha", 0.8);
            int sizeDp = item.optInt("size", 15);
            int showMs = item.has("show") ? item.getInt("show") : item.optInt("interval", 5000);
            int hideMs = item.has("hide") ? item.getInt("hide") : item.optInt("skip", 0);
            boolean fixed = "text".equals(type);
            String x = fixed ? item.optString("x", "0") : "0";
            String y = fixed ? item.optString("y", "0") : "0";
            configs.add(new WatermarkConfig(text, color, alpha, sizeDp, showMs, hideMs, x, y));
        }
        return configs.toArray(new WatermarkConfig[0]);
    }

    private static int parseColor(String color) throws JSONException {
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        try {
            if (hex.length() == 6) {
                return 0xFF000000 | Integer.parseInt(hex, 16);
            } else if (hex.length() == 8) {
                return (int) Long.parseLong(hex, 16);
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new JSONException("bad color: " + color);
    }

    // ---------------------------------------------------------------------------------------
    // views
    // ---------------------------------------------------------------------------------------

    /** Ids for views the SDK creates in code. */
    public static final class ViewIdGenerator {

        private ViewIdGenerator() {
        }

        public static int generateViewId() {
            return View.generateViewId();
        }
    }
}
