/*
 * Runs a GET for video meta on a private HandlerThread and reports back through Listener on the
 * looper of the thread that called fetch. fetch stores the request state in fields and posts
 * fetchMeta to the worker. fetchMeta retries by calling itself: it first moves from the
 * CronetEngineHolder connection to a plain connection, then to a fallback host. retryCount,
 * useProxy, switchedToMetaHost and totalElapsed persist across retries and calls; stop clears the
 * listener so pending callbacks do nothing, and ends the worker thread.
 */
package com.ralronia.aegis.core.config;

import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.data.CronetEngineHolder;
import com.ralronia.aegis.core.localization.Logger;

/**
 * Fetches video meta from the server on a worker thread and retries a limited
 * number of times if anything goes wrong.
 */

public final class MetaFetcher {

	private static final String TAG = "MF";
	private Context context;
	private final HandlerThread workerThread;
	private final Handler workerHandler;
	private Handler mainHandler;
	private Listener listener = null;
	/**
	 * Counts retries across the recursion; retrying stops at 5, and codes 400 to 404 set it
	 * straight to 5.
	 */
	private int retryCount = 0;
	/**
	 * Summed over attempts and passed to onMetaReceived; once it reaches 60000 ms, non-200
	 * responses are no longer retried.
	 */
	private long totalElapsed = 0;
	private String url;
	private String acceptLanguage;
	private Object tag;
	private boolean switchedToMetaHost = false;
	private boolean useProxy = true;

	public MetaFetcher(Context context) {
		this.context = context;
		workerThread = new HandlerThread("MF");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	public synchronized void fetch(final String url, final String acceptLanguage, final Object tag, final Listener listener) {
		// fetch must run on a thread with a Looper, because every callback is posted to this
		// handler.
		mainHandler = new Handler(Looper.myLooper());
		this.url = url;
		// A null acceptLanguage falls back to the device language tag.
		this.acceptLanguage = acceptLanguage == null ? DeviceLanguage.getLanguageTag(context) : acceptLanguage;
		this.tag = tag;
		this.listener = listener;
		workerHandler.post(() -> {
			try {
				fetchMeta();
			} catch (RuntimeException runtimeEx) {
				Logger.error(TAG, Log.getStackTraceString(runtimeEx));
				// Unchecked exceptions escaping fetchMeta are reported as a failure with code -1.
				notifyNotReceived(-1, null, runtimeEx);
			}
		});
	}

	public synchronized void stop() {
		this.listener = null;
		// quit stops the worker looper, so queued fetch tasks that have not started are dropped.
		workerThread.quit();
	}

	private void notifyReceived(final int code, final String response, final long elapsed) {
		mainHandler.post(() -> {
			// Locks on the fetcher so a callback cannot interleave with stop clearing the
			// listener.
			synchronized (MetaFetcher.this) {
				if (listener != null) {
					listener.onMetaReceived(tag, code, response, elapsed, url, acceptLanguage);
				}
			}
		});
	}

	private void notifyNotReceived(final int code, final String response, final Throwable throwable) {
		mainHandler.post(() -> {
			synchronized (MetaFetcher.this) {
				if (listener != null) {
					listener.onMetaNotReceived(tag, code, response, throwable, url, acceptLanguage);
				}
			}
		});
	}

	private void fetchMeta() {
		int code = -1;
		HttpURLConnection conn = null;
		try {
			long start = System.currentTimeMillis();
			// 12000 ms serves as both timeouts and as the minimum spacing between the starts of
			// attempts after a non-200 response.
			int requestTimeoutMs = Math.round(12000.0F);

			// once both connection modes have failed, switch to the fallback meta host
			if (switchedToMetaHost) {
				this.url = this.url.replace("https://dev.mediahost.example/api/meta/", "https://meta.mediahost.example/api/meta/");
			}
			URL meta_url = new URL(this.url);

			Logger.logNetworkMode(context, useProxy);
			if (useProxy) {
				conn = (HttpURLConnection) CronetEngineHolder.getInstance(context).getEngine().openConnection(meta_url);
			} else {
				conn = (HttpURLConnection) meta_url.openConnection();
			}
			conn.setRequestProperty("vdo-sdk", "Aegis/1.28.9");
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Language", acceptLanguage);
			conn.setConnectTimeout(requestTimeoutMs);
			conn.setReadTimeout(requestTimeoutMs);
			code = conn.getResponseCode();
			Logger.debug(TAG, "resp code " + code);
			if (code == 200) {
				String resp = readStream(conn.getInputStream());
				try {
					JSONObject json = new JSONObject(resp);
					Logger.debug(TAG, "resp: \n" + json.toString(2));
				} catch (JSONException | NullPointerException e) {
					Logger.debug(TAG, "resp " + resp);
				}
				long elapsed = System.currentTimeMillis() - start;
				totalElapsed += elapsed;
				notifyReceived(code, resp, totalElapsed);
			} else {
				Logger.error(TAG, "meta failed: " + code);
				if (code >= 400 && code <= 404) {
					// client errors are not retried
					retryCount = 5;
				}

				long elapsed = System.currentTimeMillis() - start;
				totalElapsed += elapsed;
				// Pads each attempt out to the timeout; a failure after 3000 ms sleeps 9000 ms
				// before the retry.
				long sleepTime = Math.max(0L, requestTimeoutMs - elapsed);

				boolean retry = retryCount < 5 && totalElapsed < 60000L;
				if (retry) {
					// Only codes below 400 or from 600 upward change mode: first to a plain
					// connection, then on the next such failure to the fallback host; codes 405 to
					// 599 retry with unchanged settings.
					if (code < 400 || code >= 600) {
						if (!useProxy) {
							switchedToMetaHost = true;
						}
						useProxy = false;
					}
					notifyUrlFailed(code, this.url, useProxy);
					retryCount++;
					conn.disconnect();
					Thread.sleep(sleepTime);
					fetchMeta();
				} else {
					// The error body is read only when giving up, and retryCount is reset so the
					// next fetch starts with a full retry budget.
					String response = readStream(conn.getErrorStream());
					notifyNotReceived(code, response, null);
					retryCount = 0;
				}
			}
		} catch (Exception e) {
			handleException(code, e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private void notifyUrlFailed(final int code, final String url, final boolean useProxy) {
		mainHandler.post(() -> {
			synchronized (MetaFetcher.this) {
				if (listener != null) {
					listener.onMetaUrlFailed(tag, code, url, useProxy);
				}
			}
		});
	}

	/**
	 * Exceptions such as timeouts always change mode, first to a plain connection and then to the
	 * fallback host. They retry at once, without sleeping or checking totalElapsed, and are
	 * reported only after 5 retries.
	 */
	private void handleException(int code, Exception e) {
		if (retryCount < 5) {
			notifyUrlFailed(code, this.url, useProxy);
			retryCount++;
			if (!useProxy) {
				switchedToMetaHost = true;
			}
			useProxy = false;
			fetchMeta();
			Logger.error(TAG, "error: " + e + "\n" + Log.getStackTraceString(e));
		} else {
			Logger.error(TAG, "error: " + e + "\n" + Log.getStackTraceString(e));
			notifyNotReceived(code, null, e);
		}
	}

	private String readStream(InputStream in) throws IOException {
		// Line breaks are dropped when the lines are joined; try-with-resources closes the reader
		// and the stream it wraps.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String line;
			StringBuilder response = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			return response.toString();
		}
	}

	/**
	 * Callbacks run on the fetch caller's looper; onMetaUrlFailed may fire several times before
	 * the final onMetaReceived or onMetaNotReceived.
	 */
	public interface Listener {
		void onMetaReceived(Object tag, int responseCode, String responseBody, long elapsed, String url, String acceptLanguage);
		void onMetaNotReceived(Object tag, int responseCode, String responseBody, Throwable throwable, String url, String acceptLanguage);
		void onMetaUrlFailed(Object tag, int responseCode, String url, boolean useProxy);
	}
}
