/*
 * Static entry points that build analytics sessions and the identifiers they carry. Both create
 * methods first assemble a playback JSON from playbackInfo, token, source type and theme. They
 * then pass it, with app id and app version, to DefaultSessionHandler or DownloadSessionHandler;
 * the download path always sets the source to offline and passes no screen info. The viewer id is
 * stored in LanguageStore under a fixed key and is regenerated whenever the stored value is
 * missing or is not 32 characters long. Package lookups fall back to fixed defaults when the
 * context or the package info is unavailable.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralronia.aegis.core.localization.LanguageStore;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionFactory {

    /**
     * RequestHandler passes the parsed session string here, or null when the reply could not be
     * read or parsed.
     */
    interface SessionCallback {

        void onResult(String sessionId);

    }

    public static Session createSession(
            Context context, String mediaId, String playbackInfo, String token, boolean isOnline,
            String viewerId, String theme, boolean offline) throws Session.SessionException {
        // isOnline only chooses "streaming" or "offline" as sourceType; the separate offline flag
        // goes to the handler unchanged.
        JSONObject playbackJson = buildPlaybackJson(playbackInfo, token, isOnline, theme);
        return new DefaultSessionHandler(context, playbackJson, mediaId,
                DeviceInfo.getScreenInfo(context), getAppId(context), getAppVersion(context), viewerId, offline);
    }

    public static Session createOfflineSession(Context context,
                                               String mediaId,
                                               String playbackInfo, String otp,
                                               String viewerId, DownloadRequest request,
                                               String downloadLocation, String theme,
                                               boolean offline) throws Session.SessionException {
        // Passing false makes sourceType "offline" whatever the offline argument is.
        JSONObject playbackJson = buildPlaybackJson(playbackInfo, otp, false, theme);
        return new DownloadSessionHandler(context, playbackJson, mediaId, null,
                getAppId(context), getAppVersion(context), viewerId, request, downloadLocation, offline);
    }


    private static final String APP_VERSION_DEFAULT = "";

    public static String getAppVersion(Context context) {
        if (context == null) {
            return APP_VERSION_DEFAULT;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, leaving info null so that the empty default is
            // returned.
            Log.e(SessionFactory.class.getName(), Log.getStackTraceString(e));
        }
        return info != null ? info.versionName : APP_VERSION_DEFAULT;
    }

    private static JSONObject buildPlaybackJson(String playbackInfo, String token, boolean isOnline, String theme) {
        JSONObject playbackJson = new JSONObject();
        try {
            String sourceType = isOnline ? "streaming" : "offline";
            playbackJson.put("playbackInfo", playbackInfo);
            // With a null token, neither an auth field nor authType is written.
            if (token != null) {
                // Tokens that Logger.isJwt accepts go under "token" with authType "token"; any
                // other token is stored as "otp" with authType "otp".
                if (Logger.isJwt(token)) {
                    playbackJson.put("token", token);
                    playbackJson.put("authType", "token");
                } else {
                    playbackJson.put("otp", token);
                    playbackJson.put("authType", "otp");
                }
            }
            playbackJson.put("sourceType", sourceType);
            playbackJson.put("theme", theme);
        } catch (JSONException e) {
            // A JSON error is only logged, so callers may receive a partly filled object.
            DeviceInfo.logError("CSEI", Log.getStackTraceString(e));
        }
        return playbackJson;
    }

    private static final String VIEWER_STORE_KEY = "clipstat_viewer";

    /**
     * Gets unique viewer id
     *
     * @param context - context
     * @return viewerId
     */
    public static String getViewerId(Context context) {
        if (context == null)
            throw new NullPointerException("Context cannot be null");
        LanguageStore store = LanguageStore.getInstance(context);
        String viewerId = store.getString(VIEWER_STORE_KEY);
        // A UUID without dashes is 32 characters long, so ids made by generateUuid pass this
        // check; any other stored value is replaced and saved.
        if (viewerId != null && viewerId.length() == 32)
            return viewerId;
        else {
            String id = generateUuid();
            store.putString(VIEWER_STORE_KEY, id);
            return id;
        }
    }

    public static String getDeviceId() {
        return DeviceIdProvider.getInstance().getDeviceId();
    }

    private static String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        // Removing the four hyphens from the 36-character form leaves 32 characters.
        uuid = uuid.replace("-", "");
        return uuid;
    }

    /**
     * App id is tied with package name - android:com.my.app
     *
     * @param context - context
     * @return app id, or android:NA (if package name is null) if context is null
     */
    public static String getAppId(Context context) {
        if (context == null)
            return "android:NA";
        String packageName = context.getPackageName();
        // A null package name falls back to "NA", giving "android:NA", the same value as a null
        // context; com.my.app becomes android:com.my.app.
        if (packageName == null)
            packageName = "NA";
        packageName = "android:" + packageName;
        return packageName;
    }

}
