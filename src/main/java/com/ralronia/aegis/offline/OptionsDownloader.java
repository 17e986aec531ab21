package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.MetaFetcher;
import com.ralronia.aegis.core.database.OptionsLoader;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.session.DownloadSessionManager;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Downloads video options based - using either a server generated OTP
 * or the signed URL string received from the server.
 * Example usage:
 * <pre>
 *     OptionsDownloader optionsDownloader = new OptionsDownloader(context);
 *     optionsDownloader.downloadOptionsWithToken(videoId, "sample_token",  "sample_playback_info",
 *         new OptionsDownloader.Callback() {
 *             void onOptionsReceived(DownloadOptions options) {
 *                 // show available downloads to user ...
 *                 // create a DownloadRequest with selections ...
 *                 // download
 *             }
 *             void onOptionsNotReceived(ErrorDescription errorDescription) {
 *                 // show error message
 *             }
 *         }
 *     );
 * </pre>
 * Calling the method {@link #cancel()} in the Activity/Fragment's
 * {@link android.app.Activity#onDestroy()}/{@link androidx.fragment.app.Fragment#onDestroyView()}
 * method will make sure the callback is no longer received further.
 */
public final class OptionsDownloader {

    /**
     * Only the latest fetcher and loader are kept, and each new request stops the previous ones.
     * Both are null until the first request, so cancel() must null-check them.
     */
    private OptionsLoader optionsLoader;
    private MetaFetcher metaFetcher;

    private final Context context;

    /**
     * These fields hold the values of the most recent request. The meta listener reads otp,
     * videoId and playbackInfo from them when the response arrives, not when the request started.
     */
    private String videoId, otp, playbackInfo;
    /**
     * The overloads without a language argument pass this field. It is "en" until the language
     * overload is called, and after that the last language given is reused.
     */
    private String language = "en";
    /**
     * callback to be used for receiving events from the options downloader
     */
    private Callback callback;

    public OptionsDownloader(Context context) {
        this.context = context;
    }

    /**
     * Downloads options for a given otp. The otp must be supplied by your app's backend.
     * <p>
     * Calling the method {@link #cancel()} in the Activity/Fragment's
     * {@link android.app.Activity#onDestroy()},  {@link androidx.fragment.app.Fragment#onDestroyView()}
     * method will make sure the callback is no longer received further.
     *
     * @param videoId      video id of the requested video
     * @param otp          otp for the given video
     * @param playbackInfo base64 playback info containing optional restrictions
     * @param callback     callback to receive options
     */
    public void downloadOptionsWithOtp(String videoId, @NonNull String otp,
                                       @NonNull String playbackInfo, @NonNull Callback callback)
            throws IllegalArgumentException {
        String base64EncodedMetaId;
        try {
            // An encoding failure is turned into an IllegalArgumentException, so callers see no
            // checked exception.
            base64EncodedMetaId = Logger.encodeOtp(otp);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        // The raw otp travels alongside the encoded id and is later handed to OptionsLoader.
        fetchOptions(videoId, base64EncodedMetaId, otp, playbackInfo, language, callback);
    }

    /**
     * Downloads options for a given signed meta url. The signed meta url must be supplied by
     * your app's backend.
     * <p>
     * Calling the method {@link #cancel()} in the Activity/Fragment's
     * {@link android.app.Activity#onDestroy()},  {@link androidx.fragment.app.Fragment#onDestroyView()}
     * method will make sure the callback is no longer received further.
     *
     * @param videoId      video id of the requested video
     * @param metaId       signed meta url generated on your server
     * @param playbackInfo base64 playback info containing optional restrictions
     * @param callback     callback to receive options
     */
    public void downloadOptionsWithToken(String videoId, @NonNull String metaId,
                                         @NonNull String playbackInfo, @NonNull Callback callback)
            throws IllegalArgumentException {
        String base64EncodedMetaId;
        try {
            base64EncodedMetaId = Logger.encodeVideoId(metaId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }

        // The metaId is stored in the otp field and passed to OptionsLoader in its place.
        fetchOptions(videoId, base64EncodedMetaId, metaId, playbackInfo, language, callback);
    }


    /**
     * Cancels the download options task if pending and callback will be unregistered.
     * <p>
     * To be used in Activity/Fragment's onDestroy method to avoid callback being called on
     * destroyed Activity/Fragment instance/view.
     */
    public void cancel() {
        // The callback is cleared first, so any response handled after cancel finds null and
        // notifies no one.
        callback = null;
        if (metaFetcher != null) {
            metaFetcher.stop();
        }
        if (optionsLoader != null) {
            optionsLoader.cancel();
        }
    }

    /**
     * Downloads options for a given signed meta url. The signed meta url must be supplied by
     * your app's backend.
     * <p>
     * Calling the method {@link #cancel()} in the Activity/Fragment's
     * {@link android.app.Activity#onDestroy()},  {@link androidx.fragment.app.Fragment#onDestroyView()}
     * method will make sure the callback is no longer received further.
     *
     * @param videoId      video id of the requested video
     * @param metaId       signed meta url generated on your server
     * @param playbackInfo base64 playback info containing optional restrictions
     * @param language     2 letter lowercase ISO-639-1 language code
     * @param callback     callback to receive options
     */
    public void downloadOptionsWithToken(String videoId, @NonNull String metaId,
                                         @NonNull String playbackInfo, String language, @NonNull Callback callback)
            throws IllegalArgumentException {
        String base64EncodedMetaId;
        try {
            base64EncodedMetaId = Logger.encodeVideoId(metaId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }

        fetchOptions(videoId, base64EncodedMetaId, metaId, playbackInfo, language, callback);
    }


    /* --- private methods --- */

    private void fetchOptions(String videoId, String base64EncodedMetaId, String otp, String playbackInfo, String language, Callback callback) {
        // Fields are set before loading, so the listener sees this request's values.
        this.videoId = videoId;
        this.callback = callback;
        this.playbackInfo = playbackInfo;
        this.otp = otp;
        this.language = language;

        loadOptions(base64EncodedMetaId, playbackInfo, language);
    }

    private void loadOptions(final String token, final String playbackInfo, final String language) {
        // Once the meta response is received, loads the video options with it.
        MetaFetcher.Listener metaListener = new MetaFetcher.Listener() {

            @Override
            public void onMetaReceived(Object id, int statusCode, String responseBody,
                                       long timeTakenMillis, String baseUrl, String path) {
                // A repeated meta response replaces the running loader instead of starting a
                // second one.
                if (optionsLoader != null) {
                    optionsLoader.cancel();
                }
                optionsLoader = new OptionsLoader();
                // Passes the callback field's current value, which is null after cancel().
                optionsLoader.load(context, otp, videoId, responseBody, OptionsDownloader.this.playbackInfo, callback);
            }

            @Override
            public void onMetaNotReceived(Object id, int statusCode, String responseBody,
                                          Throwable throwable, String baseUrl, String path) {
                int errorCode;
                // Status-code ranges are checked before the throwable. A 503 that came with an
                // IOException still counts as a server error.
                if (statusCode >= 400 && statusCode < 500) {
                    // client error
                    errorCode = 5127;
                } else if (statusCode >= 500 && statusCode < 600) {
                    // server error
                    errorCode = 5128;
                } else if (throwable instanceof IOException) {
                    // network error
                    errorCode = 5129;
                } else {
                    errorCode = 5126;
                }
                ErrorDescription errorDescription = new ErrorDescription(errorCode,
                        ErrorMessages.getMessage(errorCode), statusCode);
                notifyError(errorDescription);
            }

            @Override
            public void onMetaUrlFailed(Object id, int statusCode, String requestUrl, boolean retryPossible) {
                // URL failures are only recorded. The callback is not notified here.
                DownloadSessionManager.getInstance().recordMetaFailure(statusCode, requestUrl, retryPossible);
            }
        };

        // Stopping the previous fetcher keeps a superseded request from reaching the listener.
        if (null != metaFetcher) {
            metaFetcher.stop();
        }
        metaFetcher = new MetaFetcher(context);

        // The fetch always starts on the main thread, after the current message finishes, even
        // when this is called from a background thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            String apiString = "https://dev.media-api.example/api/meta/" + token;
            // The "/player/" segment is added only for non-empty playbackInfo. Null or "" leaves
            // just the token path.
            if (!(playbackInfo == null || playbackInfo.isEmpty())) {
                apiString += "/player/" + playbackInfo;
            }
            // The request id is a new Object, which the listener ignores.
            metaFetcher.fetch(apiString, language, new Object(), metaListener);
        });
    }

    // Passes the error to the callback, if one is still registered
    private void notifyError(ErrorDescription errorDescription) {
        if (null != callback) {
            callback.onOptionsNotReceived(errorDescription);
        }
    }

    /**
     * Callback interface to receive downloadable options if available
     */
    public interface Callback {

        /**
         * Called when download options are received
         */
        void onOptionsReceived(DownloadOptions downloadOptions);

        /**
         * Called when an error occurred
         */
        void onOptionsNotReceived(ErrorDescription errorDescription);
    }
}
