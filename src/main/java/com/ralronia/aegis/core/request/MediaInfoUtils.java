/*
 * Static helpers that move between player init parameters and request strings. buildPlaybackParams
 * packs the token and playbackInfo into a JSON object and Base64-encodes it. extractVideoId
 * decodes a Base64 JSON string and reads its videoId, and createMediaInfo combines that id with
 * title, description and duration parsed from a metadata JSON string. replaceAuthToken fills a
 * template that must end with the placeholder. No state is kept, so the methods can be called in
 * any order.
 */
package com.ralronia.aegis.core.request;

import android.util.Base64;

import com.ralronia.aegis.core.config.ConfigLoader;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaInfoUtils {


    /**
     * Replaces authToken in {@code playInfo}
     */
    public static String replaceAuthToken(final String playInfo, String authToken) {
        // The placeholder must be the suffix, but replace substitutes every occurrence; for
        // example "abc:authToken" with "T" gives "abcT".
        if (playInfo == null || authToken == null || !playInfo.endsWith(":authToken")) {
            throw new IllegalArgumentException();
        }
        return playInfo.replace(":authToken", authToken);
    }

    public static String buildPlaybackParams(VdoInitParams initParams) throws UnsupportedEncodingException, JSONException {
        JSONObject playbackParams = new JSONObject();
        // Tokens that Logger.isJwt accepts go under "jwt" and any other non-null token under
        // "otp", so exactly one auth key is written.
        if (initParams.token != null && Logger.isJwt(initParams.token)) {
            playbackParams.put("jwt", initParams.token);
        } else if (initParams.token != null) {
            playbackParams.put("otp", initParams.token);
        } else {
            throw new IllegalArgumentException();
        }
        playbackParams.put("playbackInfo", initParams.playbackInfo);
        String encodedParams = playbackParams.toString();
        // UTF-8 bytes are encoded with the URL-safe alphabet and without line breaks, so the
        // result fits on a single line.
        encodedParams = Base64.encodeToString(encodedParams.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        return encodedParams;
    }

    public static String extractVideoId(final String playbackParams) throws UnsupportedEncodingException, JSONException {
        if (playbackParams == null || playbackParams.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // getString below throws JSONException if the decoded object has no videoId.
        String decoded = new String(Base64.decode(playbackParams, Base64.DEFAULT), "UTF-8");
        JSONObject jsonObject = new JSONObject(decoded);
        return jsonObject.getString("videoId");
    }

    public static MediaInfo createMediaInfo(String metaJson, VdoInitParams initParams) throws UnsupportedEncodingException, JSONException {
        String videoId = extractVideoId(initParams.playbackInfo);
        ConfigLoader configLoader = new ConfigLoader(metaJson);
        // The id comes from playbackInfo, while the text fields and duration come from
        // ConfigLoader's parse of metaJson.
        return new MediaInfo(1,
                videoId, configLoader.getTitle(), configLoader.getDescription(), configLoader.getDurationMillis());
    }
}
