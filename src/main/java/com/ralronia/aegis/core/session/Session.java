/*
 * Base class for a playback session report. The constructor builds a JSON payload with init time,
 * embed info, device details from DeviceInfo, SDK details and empty beats, events and traces
 * arrays. Subclasses implement the record methods and the release and end hooks. Each instance
 * gets a random UUID sessionId and a wall-clock startTime, which elapsedMillis measures from.
 * buildPlaybackState is a separate static helper that makes one compact state entry.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralronia.aegis.core.data.DeviceLanguage;

public abstract class Session {

    /**
     * Thrown only from the constructor, wrapping the JSONException that stopped the payload build.
     */
    public static class SessionException extends Exception {
        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The reference is final, but its contents can still be changed after construction.
     */
    protected final JSONObject payload;
    protected final long startTime;
    public String sessionId;
    protected String tech;

    /**
     * SessionManager.removeSession matches map keys against this value.
     */
    protected String mediaId;
    protected String serverSessionId;
    protected boolean offline;

    /**
     * embedInfo must not be null because has is called on it. Any JSONException is logged and
     * rethrown as SessionException, so no half-built session is returned.
     */
    Session(
            Context context,
            JSONObject embedInfo,
            String mediaId,
            JSONObject dim,
            String refUrl,
            String refVersion,
            String viewer,
            boolean offline
    ) throws SessionException {
        this.mediaId = mediaId;
        this.offline = offline;
        // Captured before the payload is built so that sessionInitTime equals startTime exactly.
        this.startTime = System.currentTimeMillis();
        this.sessionId = UUID.randomUUID().toString();
        this.payload = new JSONObject();
        try {
            payload.put("sessionInitTime", startTime);
            payload.put("embedInfo", embedInfo);
            // A media entry carrying only the id is added only when embedInfo has no playbackInfo.
            if (!embedInfo.has("playbackInfo")) {
                payload.put("media", new JSONObject().put("id", mediaId));
            }
            payload.put("dimensions", dim);
            payload.put("refUrl", refUrl);
            payload.put("refVersion", refVersion);
            payload.put("platform", DeviceInfo.getSdkName());
            // tech is still null at this point because nothing has assigned it, and org.json's put
            // with a null value removes the key instead of storing it.
            payload.put("tech", tech);
            payload.put("viewer", viewer);
            payload.put("device", buildDevice(context));
            payload.put("sdk", buildSdkInfo());
            payload.put("sdkSessionId", SessionFactory.getDeviceId());
            JSONObject toolkit = DeviceLanguage.instance.getToolkitInfo();
            // The toolkit entry is omitted when no toolkit info is available.
            if (toolkit != null) payload.put("toolkit", toolkit);
            payload.put("beats", new JSONArray());
            payload.put("events", new JSONArray());
            payload.put("traces", new JSONArray());
        } catch (JSONException e) {
            // logError does nothing, so the failure is seen only through the thrown exception.
            DeviceInfo.logError("CSH", Log.getStackTraceString(e));
            throw new SessionException("err", e);
        }
    }

    /**
     * Everything sits under an android key. lastBootTime is in epoch seconds, while
     * lastOSUpdateTime is Build.TIME in milliseconds.
     */
    private static JSONObject buildDevice(Context context) throws JSONException {
        JSONObject android = new JSONObject();
        android.put("apiLevel", Build.VERSION.SDK_INT);
        android.put("sdkVersion", "1.28.9");
        android.put("dev", DeviceInfo.device);
        android.put("man", DeviceInfo.manufacturer);
        android.put("model", DeviceInfo.model);
        android.put("brand", DeviceInfo.brand);
        android.put("prod", DeviceInfo.product);
        android.put("type", DeviceInfo.getDeviceType(context));
        android.put("primaryAbi", DeviceInfo.getPrimaryAbi());
        android.put("secondaryAbi", DeviceInfo.getSecondaryAbi());
        android.put("isDebug", DeviceInfo.isDebugBuild(context));
        android.put("isSigned", DeviceInfo.isSigned(context));
        android.put("vendor", DeviceInfo.getInstallerName(context));
        android.put("lastBootTime", DeviceInfo.getLastBootTime());
        android.put("lastOSUpdateTime", Build.TIME);
        return new JSONObject().put("android", android);
    }

    private static JSONObject buildSdkInfo() throws JSONException {
        return new JSONObject()
                .put("name", "android")
                .put("version", "1.28.9")
                .put("versionCode", 130);
    }

    /**
     * The difference is cast to int, so it wraps negative once a session passes 2,147,483,647 ms,
     * about 24.8 days.
     */
    public int elapsedMillis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public abstract void recordCoverage(int second);

    public abstract void recordLicenseLoadDuration(long duration);

    public abstract void recordMutedError(Integer code, String name, String payload);

    public abstract void recordBeat(String beat);

    public abstract void recordTrace(String key, String val);

    public abstract void recordMedia(String mediaId, String mediaTitle, int mediaLength, String[] techAvailable);

    public abstract void recordTags(String userId, String[] tags);

    public abstract void recordDecoders(JSONArray decoders);

    public abstract void recordPerf(JSONObject perf);

    public abstract void recordError(JSONObject error, String name, String payload);

    public abstract void recordMetaLoadDuration(long duration);

    // Builds one playback state entry with abbreviated keys
    public static JSONObject buildPlaybackState(
            int time,
            int title,
            int bufferDuration,
            int bufferSize,
            int totalTime,
            int currentTime,
            double volume,
            boolean isBuffering,
            boolean bitrate,
            int ads,
            int width,
            boolean isInView,
            boolean isWindowInFocus,
            boolean isVideoInFocus,
            String displayModeType,
            int momentCount,
            String closedCaption
    ) throws JSONException {
        // Each argument goes to the key on its line without checks: for example isBuffering true
        // gives "ib": true and volume 0.5 gives "vo": 0.5.
        JSONObject payload = new JSONObject();
        payload.put("t", time);
        payload.put("pt", title);
        payload.put("bl", bufferDuration);
        payload.put("st", bufferSize);
        payload.put("tp", totalTime);
        payload.put("tc", currentTime);
        payload.put("vo", volume);
        payload.put("ib", isBuffering);
        payload.put("is", bitrate);
        payload.put("bw", ads);
        payload.put("fs", width);
        payload.put("isInView", isInView);
        payload.put("isWindowInFocus", isWindowInFocus);
        payload.put("isVideoInFocus", isVideoInFocus);
        payload.put("qp", displayModeType);
        payload.put("qb", momentCount);
        payload.put("cc", closedCaption);
        return payload;
    }

    /**
     * False until a subclass or caller assigns serverSessionId.
     */
    public boolean hasServerSessionId(){
        return serverSessionId != null;
    }


    public abstract void recordTech(String tech);
    public abstract void recordDrmInfo(JSONObject drmInfo);
    public abstract void recordCaptionSearch(String captionSearch);
    public abstract void recordTrackSupport(String trackSupportJson);
    /**
     * SessionManager.removeSession calls this before dropping the session's map entries.
     */
    public abstract void release();
    public abstract void recordEnd(String stage);
}
