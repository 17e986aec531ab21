/*
 * Uploads stored crash reports: doWork reads the crash sessions from the database and turns each
 * one into a JSON object that combines crash fields with device, package, build and session
 * details. It POSTs the whole array in one request through uploadCrashLogs. The stored crash logs
 * are cleared only when that call returns true. The upload timestamp and the toolkit info are
 * computed once per run, so every entry shares them. An entry whose JSON building throws is left
 * out, and when no entries remain nothing is sent. doWork returns success on every path.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.model.SessionInfo;
import com.ralronia.aegis.core.session.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogSyncer extends Worker{

    private static final String TAG = CrashLogSyncer.class.getName();

    public CrashLogSyncer(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Posts the array as a UTF-8 JSON body and returns true only for status 200, otherwise false;
     * IOException propagates to doWork, and the connection is disconnected in the finally block
     * either way.
     */
    private boolean uploadCrashLogs(JSONArray crashLogs) throws IOException {
        URL url = new URL("https://stats.example/api/crash/log");

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // The body must be written and closed before getResponseCode, which sends the request
            // and blocks for the reply.
            try (OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8")) {
                osw.write(crashLogs
                        .toString());
                osw.flush();
            }
            urlConnection.connect();


            final int SUCCESS = 200;
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == SUCCESS) {
                // The reply is read only for logging and does not affect the result.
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

        DbAdapter dbAdapter = DbAdapter.getInstance(context);

        List<SessionInfo> crashLogs = dbAdapter.getCrashLogs();

        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();

        JSONArray crashLogsJson = new JSONArray();

        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The zone is set to UTC so the literal 'Z' suffix in the pattern is accurate; Locale.US
        // keeps the digits ASCII whatever the device locale is.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(utc);
        // Formatted once before the loop, so every entry in this upload carries the same
        // upload_time.
        String uploadedAt = dateFormat.format(new Date());
        // Stays null if toJson throws; entries then leave out the "toolkit" key rather than
        // failing.
        JSONObject toolkitInfo = null;

        try {
            toolkitInfo = DeviceLanguage.instance.toJson();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Device and package fields are repeated in every entry, so each array element can be read
        // on its own.
        for(SessionInfo info : crashLogs) {
            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("device_id", deviceId);
                dataObject.put("package_name", packageName);
                // The SDK version comes from the stored session, while sdkSessionId below is read
                // from SessionManager when the upload is built.
                dataObject.put("sdk_version", info.getSdkVersion());
                dataObject.put("dev", DeviceInfo.device);
                dataObject.put("man", DeviceInfo.manufacturer);
                dataObject.put("model", DeviceInfo.model);
                dataObject.put("brand", DeviceInfo.brand);
                dataObject.put("prod", DeviceInfo.product);
                dataObject.put("type", DeviceInfo.deviceType(context));
                dataObject.put("primary_abi", DeviceInfo.primaryAbi());
                dataObject.put("secondary_abi", DeviceInfo.secondaryAbi());
                // is_debug reads the build configuration, while is_signed reflects only the
                // debuggable flag, so the two can differ.
                dataObject.put("is_debug", DeviceInfo.isDebugBuild(context));
                dataObject.put("is_signed", DeviceInfo.isSigned(context));
                dataObject.put("vendor", DeviceInfo.getInstallerPackage(context));
                dataObject.put("api_level", Build.VERSION.SDK_INT);
                dataObject.put("stack_trace", info.getStackTrace());
                dataObject.put("crash_time", info.getCrashTime());
                dataObject.put("crash_data", info.getCrashData());
                dataObject.put("upload_time", uploadedAt);
                dataObject.put("is_handled", info.isHandled());
                dataObject.put("sdkSessionId", SessionManager.getInstance().getSessionId());
                if(toolkitInfo != null)
                    dataObject.put("toolkit", toolkitInfo);
                // Reached only when every put above succeeded; a JSONException skips this entry
                // and moves on to the next session.
                crashLogsJson.put(dataObject);

            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // No entries means no request and no clearing.
        if(crashLogsJson.length() == 0) {
            return Result.success();
        }

        try {
            // Crash logs are cleared only on a true result, so rejected or failed uploads are
            // resent on a later run.
            if(uploadCrashLogs(crashLogsJson)) {
                dbAdapter.clearCrashLogs();
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return Result.success();
    }
}
