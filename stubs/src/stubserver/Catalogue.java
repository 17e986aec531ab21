/* Stand-in data for the media service's video library (stubs/): the test videos that StubServer serves.
 * Credentials live here; each video's meta and media files live in stubs/catalogue/<videoId>/ (written once
 * by stubs/catalogue/generate.py). Tests take videoId, otp, playbackInfo, token and title from here. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Catalogue {

    /** Key of the HS256 signature of every catalogue token. */
    private static final byte[] TOKEN_KEY = "aegis-stub-media-service".getBytes(StandardCharsets.UTF_8);

    public static final class Video {
        public final String videoId;
        /** OTP accepted for this video (with its playbackInfo, or alone). */
        public final String otp;
        /** Base64 (standard alphabet, no wrap) of {"videoId": videoId}, as Logger.toPlaybackInfo makes it. */
        public final String playbackInfo;
        /** Signed JWT-shaped token (header.payload.signature) naming this video; accepted in place of the OTP. */
        public final String token;
        /** The title the meta carries. */
        public final String title;
        public final long durationMs;
        /** Number of HLS video variants in the master playlist. */
        public final int variants;
        /** False when the meta names files (segments, captions, poster) the server does not have. */
        public final boolean filesPresent;
        /** False when the meta lacks fields every meta has (title, duration): the player cannot parse it. */
        public final boolean metaParsable;

        Video(String videoId, String otp, String title, long durationMs, int variants,
              boolean filesPresent, boolean metaParsable) {
            this.videoId = videoId;
            this.otp = otp;
            this.playbackInfo = playbackInfoOf(videoId);
            this.token = signToken(videoId);
            this.title = title;
            this.durationMs = durationMs;
            this.variants = variants;
            this.filesPresent = filesPresent;
            this.metaParsable = metaParsable;
        }

        /** https URL of the HLS master playlist the meta names. */
        public String manifestUrl() {
            return "https://dev.mediahost.example/media/" + videoId + "/master.m3u8";
        }

        @Override
        public String toString() {
            return "Video(" + videoId + ", " + title + ")";
        }
    }

    /** 12 s, 240p/480p variants (3 segments each), English + French captions, 3 chapters, poster, watermark. */
    public static final Video ALPHA = new Video("a7c31f0e5b2d4e8f9a6c0d1e2f3a4b5c",
            "20616529hezFwttb7Nx6jGv0QuF4", "Alpha: the quick brown fox", 12000, 2, true, true);
    /** 8 s, 240p/480p variants plus an English audio rendition, English captions, 2 chapters, poster; its player
     * config conserves speed, quality and caption language across loads. */
    public static final Video BETA = new Video("b81e2d9c4f6a4b3e8d7c5a1f0e9b2c4d",
            "20246931jhfGuihHx3Wh7Yr6VcU3", "Beta: hello again", 8000, 2, true, true);
    /** Meta and playlists only: the segments, caption and poster it names are missing (a download FAILS). */
    public static final Video BROKEN = new Video("c0ffee1d2e3f4a5b6c7d8e9fa0b1c2d3",
            "20582796fzwUtgyrgTf6Kq3Ih0Oc", "Broken: files missing", 12000, 2, false, true);
    /** Meta without title and duration (well-formed JSON the player cannot parse). */
    public static final Video GARBLED = new Video("d4e5f6a7b8c94d0e1f2a3b4c5d6e7f80",
            "20889881qgeYvvvpavOc6Fi8Dv5Xd", null, 0, 0, false, false);

    private static final List<Video> ALL = Collections.unmodifiableList(Arrays.asList(ALPHA, BETA, BROKEN, GARBLED));

    private Catalogue() {
    }

    public static List<Video> all() {
        return ALL;
    }

    /** The video with this id, or null. */
    public static Video byId(String videoId) {
        for (Video v : ALL) {
            if (v.videoId.equals(videoId)) {
                return v;
            }
        }
        return null;
    }

    /** The video this OTP belongs to, or null. */
    public static Video byOtp(String otp) {
        for (Video v : ALL) {
            if (v.otp.equals(otp)) {
                return v;
            }
        }
        return null;
    }

    /** Base64 (standard alphabet, no wrap) of {"videoId": videoId}: the playbackInfo for any video id. */
    public static String playbackInfoOf(String videoId) {
        String json = "{\"videoId\":\"" + videoId + "\"}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The video a token grants, or null: the token must be header.payload.signature with a valid HS256
     * signature under the catalogue key and a payload whose "videoId" is a catalogue video.
     */
    public static Video verifyToken(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        // The header is signed along with the payload but never read, so its alg is not checked,
        // where a JWT library would check it; the iat claim is not checked either.
        byte[] expected = hmac(parts[0] + "." + parts[1]);
        byte[] given;
        String payload;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
            payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        // The payload is searched as text, not parsed: a space after the colon stops the match,
        // though a JSON parser would accept it.
        String key = "\"videoId\":\"";
        int at = payload.indexOf(key);
        if (at < 0) {
            return null;
        }
        int end = payload.indexOf('"', at + key.length());
        return end < 0 ? null : byId(payload.substring(at + key.length(), end));
    }

    private static String signToken(String videoId) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String header = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = enc.encodeToString(("{\"videoId\":\"" + videoId + "\",\"iat\":1767225600}")
                .getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + enc.encodeToString(hmac(header + "." + payload));
    }

    private static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
