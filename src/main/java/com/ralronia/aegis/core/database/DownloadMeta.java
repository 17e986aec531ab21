/*
 * Turns a media3 download's request data back into its DownloadSpec. The data bytes are read as a
 * UTF-8 JSON object, and the string under "dlspec" is parsed as a second JSON object that backs
 * the spec.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.localization.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dlspec ({@link DownloadSpec}) stored in a download's request data.
 */
public final class DownloadMeta extends DownloadSpec {

    private static final String TAG = "DownloadMeta";

    private DownloadMeta(JSONObject spec) {
        super(spec);
    }

    /**
     * @return the download's dlspec, or null if its data has none
     */
    @Nullable
    public static DownloadMeta fromDownload(Download download, Context context) {
        try {
            JSONObject data = new JSONObject(new String(download.request.data, Charsets.UTF_8));
            // The null fallback makes a missing "dlspec" key return null here rather than an empty
            // spec.
            String dlspec = data.optString("dlspec", null);
            if (dlspec == null) {
                return null;
            }
            return new DownloadMeta(new JSONObject(dlspec));
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
