/*
 * Runs analytics HTTP requests on a dedicated HandlerThread. Both send overloads wrap the URL, the
 * body and an optional callback in a PendingRequest and post it as a message. handleMessage then
 * runs on the worker thread and dispatches MSG_PUT to doPut and MSG_PATCH to doPost, which sends
 * an HTTP POST. Only the PUT path hands a result back: it parses the reply's "session" field and
 * passes it to SessionCallback, or passes null when reading or parsing fails. close quits the
 * thread after messages already due have run, and sends made after that are not handled.
 */
package com.ralronia.aegis.core.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for network tasks in analytics communication
 */
class RequestHandler implements Reporter, Handler.Callback {

    /**
     * Carries one request to the worker thread as a message payload; callback is null on the POST
     * path.
     */
    private static class PendingRequest {

        URL url;
        String body;
        SessionFactory.SessionCallback callback;

        PendingRequest(URL url, String body, SessionFactory.SessionCallback callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }

    }

    private final static int MSG_PUT = 1;
    private final static int MSG_PATCH = 2;

    private final HandlerThread thread = new HandlerThread("DefaultRH:NetworkThread");
    private final Handler handler;

    RequestHandler() {
        thread.start();
        // Binding the handler to the worker looper with this as its Callback makes handleMessage
        // run on that thread, not on the caller's.
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PUT:
                PendingRequest putRequest = (PendingRequest) msg.obj;
                try {
                    doPut(putRequest.url, putRequest.body, putRequest.callback);
                } catch (IOException e) {
                    // A failure while connecting or writing escapes doPut before deliverResult, so
                    // in that case the callback is never called.
                    DeviceInfo.logError("DefaultRH", "put err: " + Log.getStackTraceString(e));
                }
                return true;
            case MSG_PATCH:
                PendingRequest patchRequest = (PendingRequest) msg.obj;
                try {
                    doPost(patchRequest.url, patchRequest.body);
                } catch (IOException e) {
                    DeviceInfo.logError("DefaultRH", "patch err: " + Log.getStackTraceString(e));
                }
                return true;
            default:
                // Returning false lets Handler fall back to its own handleMessage for unknown
                // codes.
                return false;
        }
    }

    @Override
    public void send(String url, String body, SessionFactory.SessionCallback callback) throws MalformedURLException {
        // The URL is parsed on the caller's thread, so a malformed address throws here instead of
        // being queued.
        URL server = new URL(url);
        handler.obtainMessage(MSG_PUT, new PendingRequest(server, body, callback)).sendToTarget();
    }

    @Override
    public void send(String url, String data) throws MalformedURLException {
        URL server = new URL(url);
        handler.obtainMessage(MSG_PATCH, new PendingRequest(server, data, null)).sendToTarget();
    }

    @Override
    public void close() {
        thread.quitSafely();
    }

    /**
     * Method responsible for actual network job
     */
    private void doPut(URL url, String data, SessionFactory.SessionCallback callback) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", "application/json");
        configure(connection);

        OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
        osw.write(data);
        osw.flush();
        osw.close();
        connection.connect();

        // getResponseCode sends the request and waits for the status; the body is read only when a
        // callback is present.
        int responseCode = connection.getResponseCode();
        DeviceInfo.logInfo("DefaultRH", "put response code = " + responseCode);
        if (callback != null) {
            String responseString;
            DeviceInfo.logInfo("DefaultRH", "response msg = " + responseCode + " " + connection.getResponseMessage());
            DeviceInfo.logInfo("DefaultRH", "response content type = " + connection.getContentType());
            try {
                responseString = readResponse(connection);
                DeviceInfo.logInfo("DefaultRH", "response = " + responseString);
                // Only the "session" string reaches the callback; a reply that isn't JSON with
                // that key becomes null through the catch.
                responseString = parseSession(responseString);
            } catch (IOException | JSONException e) {
                DeviceInfo.logError("DefaultRH", Log.getStackTraceString(e));
                responseString = null;
            }
            deliverResult(responseString, callback);
        }

    }

    /**
     * Exceptions thrown by the callback are caught and logged so they cannot end the network
     * thread's loop.
     */
    private void deliverResult(String sessionString, SessionFactory.SessionCallback callback) {
        try {
            callback.onResult(sessionString);
        } catch (Exception e) {
            DeviceInfo.logError("DefaultRH", "init callback failure " + Log.getStackTraceString(e));
        }
    }

    private void doPost(URL url, String data) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        configure(connection);

        OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
        osw.write(data);
        osw.flush();
        osw.close();
        connection.connect();

        int responseCode = connection.getResponseCode();
        DeviceInfo.logInfo("DefaultRH", "post response code = " + responseCode);
        DeviceInfo.logInfo("DefaultRH", "response msg = " + responseCode + " " + connection.getResponseMessage());
        DeviceInfo.logInfo("DefaultRH", "response content type = " + connection.getContentType());
        try {
            // The reply is read only for logging; readResponse also disconnects the connection.
            String responseString = readResponse(connection);
            DeviceInfo.logInfo("DefaultRH", "response = " + responseString);
        } catch (IOException e) {
            DeviceInfo.logError("DefaultRH", Log.getStackTraceString(e));
        }

    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        final StringBuilder result = new StringBuilder();
        String readLine;
        InputStream in;

        // Any 2xx status reads the normal stream; any other status, for example 404, reads the
        // error stream.
        if (String.valueOf(connection.getResponseCode()).startsWith("2"))
            in = new BufferedInputStream(connection.getInputStream());
        else in = new BufferedInputStream(connection.getErrorStream());
        try (BufferedReader responseReader = new BufferedReader(new InputStreamReader(in))) {
            while ((readLine = responseReader.readLine()) != null) {
                result.append(readLine);
            }
        } finally {
            // Disconnects even when reading throws, so the connection is released on both paths.
            connection.disconnect();
        }
        return result.toString();
    }

    private String parseSession(String responseBody) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseBody);
        // getString throws JSONException when "session" is missing, and doPut turns that into a
        // null result.
        return jsonObject.getString("session");
    }

    /**
     * Empty hook that runs after the headers are set and before the body is written; a subclass
     * can override it to adjust the request.
     */
    protected void configure(HttpURLConnection connection) {
        /*
        allow customised request
         * */
    }


}
