package com.ralronia.aegis.core.request;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL on its own "MF" worker thread and delivers the result on the looper of the thread
 * that called fetch.
 */
public final class MetaFetcher {

    final private HandlerThread workerThread = new HandlerThread("MF");
    final private Handler workerHandler;
    private Handler callbackHandler;

    private String url;
    private Object payload;
    private MetaFetcherCallback listener = null;

    public MetaFetcher() {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    // hold the callback reference till fetch succeeds or fails and then notify
    public synchronized void fetch(String url, Object param, MetaFetcherCallback callback) {
        // create callback runner with thread looper on which fetch is called
        callbackHandler = new Handler(Looper.myLooper());
        // Only the latest call's url, payload and listener are kept, so a result is reported with
        // whatever payload and listener are current when it is delivered.
        this.url = url;
        this.payload = param;
        this.listener = callback;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    requestMeta();
                } catch (RuntimeException re) {
                    Log.e("MF", Log.getStackTraceString(re));
                    notifyFailure(-1, null, re);
                }
            }
        });
    }


    /**
     * Clearing the listener under the lock drops every result not yet delivered. After quit, later
     * fetch calls post to a quit looper and never run.
     */
    public synchronized void stop() {
        listener = null;
        workerThread.quit();
    }

    private void requestMeta() {
        // Stays -1 when the failure happens before a response code is read.
        int code = -1;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            String sdkVersion = "Aegis/1.28.9";
            connection.setRequestProperty("vdo-sdk", sdkVersion);
            connection.setRequestMethod("GET");
            // The request is sent here, and this call blocks until the status line arrives.
            code = connection.getResponseCode();

            if (code == 200) {
                String body = readStream(connection.getInputStream());
                notifySuccess(code, body);
            } else {
                Log.e("MF", "meta failed: " + code);
                String error = readStream(connection.getErrorStream());
                notifyFailure(code, error, null);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e("MF", "error: " + e.toString() + "\n" + Log.getStackTraceString(e));
            notifyFailure(code, null, e);
        } finally {
            // Runs on success and on failure, after any body has been read.
            if (connection != null) connection.disconnect();
        }
    }

    private String readStream(InputStream inputStream) throws IOException {
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuffer result = new StringBuffer();
            // readLine strips line endings, so a multi-line body comes back joined without
            // newlines.
            for (String line = rd.readLine(); line != null; line = rd.readLine()) {
                result.append(line);
            }
            return result.toString();
        }
    }

    private void notifySuccess(final int code, final String body) {
        // obtain a way to call callback asynchronously
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checking the listener under the instance lock keeps delivery from interleaving
                // with stop() or a new fetch().
                synchronized (MetaFetcher.this) {
                    if (listener != null) {
                        listener.onMetaLoaded(payload, code, body);
                    }
                }
            }
        });
    }

    private void notifyFailure(final int code, final String body, final Throwable t) {
        // obtain a way to call callback asynchronously
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MetaFetcher.this) {
                    if (listener != null) {
                        listener.onMetaFailed(payload, code, body, t);
                    }
                }
            }
        });
    }

    /**
     * The callback interface using which the status of the request will be notified.
     */
    public interface MetaFetcherCallback {

        /**
         * Called when the meta is successfully loaded
         *
         * @param param - the parameter that was passed by calling the {@code fetch} method.
         */
        void onMetaLoaded(Object param, int status, String resp);

        /**
         * Called when there was an error while loading the meta
         *
         * @param param - the parameter that was passed by calling the {@code fetch} method.
         */
        void onMetaFailed(Object param, int status, String resp, Throwable t);

    }
}
