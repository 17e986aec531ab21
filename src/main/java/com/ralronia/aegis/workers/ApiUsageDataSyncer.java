/*
 * Uploads locally counted API usage: doWork reads the usage records from the database and keys
 * each count by "class.method". It wraps the counts with device and package details in one JSON
 * object, and uploadUsage POSTs that object and reports whether the server accepted it. The stored
 * log is cleared only after an accepted upload, so records from a failed run stay for the next
 * one. doWork returns success on every path, so WorkManager never schedules a retry for this work.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.model.TrackOption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUsageDataSyncer extends Worker{
    private static final String TAG = ApiUsageDataSyncer.class.getName();

    public ApiUsageDataSyncer(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Sends the object as a UTF-8 JSON body in a POST and returns true only for status 200; any
     * other status returns false. Connection and stream errors propagate as IOException to doWork,
     * and the finally block disconnects in every case.
     */
    private boolean uploadUsage(JSONObject usageData) throws IOException {
        URL url = new URL("https://stats.example/api/usage/log/");

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // The body is written and the writer closed before the status is requested, because
            // getResponseCode sends the request and then waits for the server's answer.
            try (OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8")) {
                osw.write(usageData
                        .toString());
                osw.flush();
            }
            urlConnection.connect();


            final int SUCCESS = 200;
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == SUCCESS) {
                // The response body is read only to be logged; its content never changes the
                // return value.
                InputStream io = urlConnection.getInputStream();
                StringBuilder rb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(io))) {
                    String eachline;
                    while ((eachline = br.readLine()) != null) {
                        rb.append(eachline);
                    }
                }
                String response = rb.toString();
                Log.i(TAG, "response: " + response);
                return true;
            } else {
                Log.e(TAG, "error response code = " + responseCode);
            }

            return false;
        } finally {
            urlConnection.disconnect();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
        List<TrackOption> usageList = dbAdapter.getUsageLogs();
        // functionData collects one count per key and is nested under "fns" in usageData, the
        // outer payload.
        JSONObject usageData = new JSONObject(), functionData = new JSONObject();

        for(TrackOption usageLog : usageList) {
            try {
                // For example, class "Player", method "play" and count 3 give the entry
                // "Player.play" → 3; when two records share a key, put keeps the count of the
                // later record.
                String key = String.format("%s.%s", usageLog.getClassName(), usageLog.getMethodName());
                functionData.put(key, usageLog.count);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }

        // With no records, nothing is sent and the database is left untouched.
        if(usageList.size() == 0) {
            return Result.success();
        }

        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();

        try {
            usageData.put("device_id", deviceId);
            usageData.put("package_name", packageName);
            usageData.put("sdk_version", "1.28.9");
            usageData.put("os", "android");
            usageData.put("device_type", DeviceInfo.deviceType(context));
            usageData.put("api_level", Build.VERSION.SDK_INT);
            usageData.put("fns", functionData);
        } catch (JSONException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        try {
            // A false result or an IOException skips clearUsageLog, so the same counts are sent
            // again with any new ones on the next run.
            if(uploadUsage(usageData)) {
                dbAdapter.clearUsageLog();
            }
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        return Result.success();
    }
}
