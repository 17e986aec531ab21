package com.ralronia.aegis.core.database;

import android.util.Log;

import androidx.annotation.Nullable;

import com.ralronia.aegis.core.localization.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "dlspec" of a download: a JSON object of string values under "dss.*" keys:
 * "dss.meta" the media's meta JSON (pointing at the downloaded files), "dss.loc" the path of the
 * local master playlist, "dss.lictokenparams" JSON {"playbackInfo", "token"} of the options
 * request, "dss.lic" a license, when one was saved.
 */
public class DownloadSpec {

    private static final String TAG = "DownloadSpec";

    private final JSONObject spec;

    protected DownloadSpec(JSONObject spec) {
        this.spec = spec;
    }

    /**
     * @param dlspecJson the dlspec JSON; an unreadable one gives a spec without values
     */
    public static DownloadSpec parse(@Nullable String dlspecJson) {
        return new DownloadSpec(toJson(dlspecJson));
    }

    static JSONObject toJson(@Nullable String dlspecJson) {
        if (dlspecJson == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(dlspecJson);
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return new JSONObject();
        }
    }

    /**
     * @return the value under key, or null if there is none
     */
    @Nullable
    public String getValue(String key) {
        if (!spec.has(key) || spec.isNull(key)) {
            return null;
        }
        return spec.optString(key);
    }
}
