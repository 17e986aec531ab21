/*
 * Loads and plays unencrypted HLS media on top of BasePlayer. startLoading parses the video info
 * JSON into title, description, duration, captions and manifest URL, derives the video id from the
 * playback info, and builds the media info and player options. It then posts MSG_LOADED to the
 * handler; a metadata or init-param parse failure posts MSG_ERROR instead and returns early.
 * createMediaItem later turns the stored manifest URL and captions into a media item with WebVTT
 * subtitles, and createError maps playback exceptions to error codes and messages. A static cookie
 * manager is shared by all instances and is installed process-wide only if no default cookie
 * handler exists.
 */
package com.ralronia.aegis.core.events;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.config.ConfigLoader;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.drm.DrmConfig;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.session.Session;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NonSecurePlayer extends BasePlayer {
    /**
     * Shared across all instances; the static block below makes it accept cookies only from the
     * server that set them.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Set by startLoading and cleared by stop; createMediaItem parses it, so a load must complete
     * before a media item is built.
     */
    private String playUrl; // non-secure media url

    static {
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public NonSecurePlayer(Context context, Player videoPlayer,
                    SurfaceView surfaceView, Session session) {
        super(context, videoPlayer, surfaceView, session);
    }

    /**
     * Duration arrives as a string of seconds, e.g. "90" becomes 90000 ms; a non-integer string
     * throws NumberFormatException, which startLoading reports as bad metadata. A missing title or
     * duration throws JSONException, while a missing description becomes "NA".
     */
    private void parseVideoInfo(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        this.title = o.getString("title");
        this.description = o.has("description") ? o.getString("description") : "NA";
        this.durationMs = Integer.parseInt(o.getString("duration")) * 1000; // in ms
    }

    /**
     * Only installs when no default handler exists, so a handler set elsewhere in the process is
     * left in place.
     */
    private void installCookieManager() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected void startLoading(final PlaybackParams params) {
        final String videoInfo = params.videoInfoJson;

        try {
            // Metadata, captions and manifest URL all come from the same JSON; a failure anywhere
            // in this outer block ends loading before MSG_LOADED is sent.
            parseVideoInfo(videoInfo);

            final ConfigLoader nonSecureConfigLoader = new ConfigLoader(videoInfo);

            // captions are skipped for offline playback unless the stream state reports it ended
            try {
                // Clearing first keeps captions from an earlier load from carrying over; a caption
                // parse error is only logged, and loading continues with whatever captions were
                // added before it.
                captions.clear();
                if(!params.initParams.offlinePlayback || params.connectivity.isEnded())
                    nonSecureConfigLoader.getCaptions(captions);
            } catch (JSONException e) {
              Logger.error("VdoNonSecure", Log.getStackTraceString(e));
            }

            // The URL stored here is what createMediaItem later plays.
            playUrl = nonSecureConfigLoader.getManifest("h6");
        } catch (JSONException | NumberFormatException e) {
            Logger.error("VdoNonSecure", Log.getStackTraceString(e));
            String message = ErrorMessages.getMessage(ErrorCodes.META_DATA_BAD_FORMAT);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            this.handler
                    .obtainMessage(MSG_ERROR, new ErrorReport(ErrorCodes.META_DATA_BAD_FORMAT, message, errorInfo))
                    .sendToTarget();
            return;
        }

        try {
            // An invalid playback info reports INVALID_INIT_PARAMS and ends loading, so neither
            // mediaInfo nor player options are built.
            this.videoId = Logger.parsePlaybackInfo(params.playbackInfo);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Logger.error("VdoNonSecure", Log.getStackTraceString(e));
            String message = ErrorMessages.getMessage(ErrorCodes.INVALID_INIT_PARAMS);
            ErrorInfo errorInfo = new ErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            this.handler
                    .obtainMessage(MSG_ERROR, new ErrorReport(ErrorCodes.INVALID_INIT_PARAMS, message, errorInfo))
                    .sendToTarget();
            return;
        }

        // secType is 2 for offline playback whose stream state has not ended and 1 otherwise, the
        // same condition under which captions were skipped above.
        final int secType = params.initParams.offlinePlayback && !params.connectivity.isEnded() ? 2 : 1;
        this.mediaInfo = new MediaInfo(secType, this.videoId, this.title,
                this.description, this.durationMs);

        // Reached only after both parsing steps succeeded.
        installCookieManager();

        // The JSON is parsed a second time here; any failure, including in the download lookup,
        // falls back to default player options instead of failing the load.
        try {
            ConfigLoader nonSecureConfigLoader = new ConfigLoader(videoInfo);
            String offlineScrubbingPreviewUrl = "";
            // The scrubbing preview URL is looked up only when a download is present; otherwise an
            // empty string is passed on.
            if(params.download!= null){
                offlineScrubbingPreviewUrl = DownloadStatus.getOfflineScrubbingPreviewUrl(params.download);
            }
            this.playerOptions = nonSecureConfigLoader.getPlayerOption(params.initParams.mediaId, params.initParams.configMap, offlineScrubbingPreviewUrl);
        } catch (Exception e) {
            Logger.error("VdoNonSecure", Log.getStackTraceString(e));
            this.playerOptions = new PlayerOption();
        }

        // Posted only when both earlier parse steps succeeded, since each error path returns
        // before this point.
        this.handler.obtainMessage(MSG_LOADED).sendToTarget();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return this.playerOptions;
    }

    @Override
    public void stop() {
        super.stop();
        // After stop, startLoading must run again before createMediaItem, because that method
        // parses this URL.
        this.playUrl = null;
    }

    @Override
    protected MediaItem createMediaItem(Handler handler, String userAgent,
                                        DrmConfig.MediaSourceRequest request) {
        List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<MediaItem.SubtitleConfiguration>();
        final Uri uri = Uri.parse(this.playUrl);

        // The item is always built as HLS with the media id from mediaInfo, and it is returned
        // without subtitles when there are no captions.
        MediaItem mediaItem = new MediaItem.Builder().setMediaId(mediaInfo.mediaId).setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build();
        if(captions.isEmpty()){
            return mediaItem;
        }
        try {
            // Each caption becomes a WebVTT subtitle carrying its language and label. If any
            // caption throws, the loop is abandoned and the item without subtitles is returned,
            // because the reassignment below is skipped.
            for(Caption caption : captions){
                Uri captionUri = Uri.parse(caption.getUrl());
                MediaItem.SubtitleConfiguration subtitleConfig = new MediaItem.SubtitleConfiguration
                        .Builder(captionUri)
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(caption.getLang())
                        .setLabel(caption.getLabel())
                        .build();
                subtitleConfigurations.add(subtitleConfig);

            }
            mediaItem = mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigurations).build();
        }catch (Exception e){
            Logger.error("VdoNonSecure", Log.getStackTraceString(e));
        }
        return mediaItem;
    }

    @Override
    protected void onReset() {

    }

    @Override
    protected ErrorReport createError(PlaybackException error) {
        // The cast assumes every error passed in is an ExoPlaybackException.
        final ExoPlaybackException e = (ExoPlaybackException) error;
        String errorType;
        ErrorInfo errorInfo = null;

        int code;

        switch (e.type) {

            case ExoPlaybackException.TYPE_UNEXPECTED:
            // Unexpected errors and any type not listed here share this branch; network-caused
            // ones get code 6121 and the rest get INTERNAL_ERROR.
            default:
                errorType = "unexpected";
                errorInfo = new ErrorInfo(errorType, -1, null, Log.getStackTraceString(e.getUnexpectedException()));

                Exception unexpectedException = e.getUnexpectedException();
                boolean network = isNetworkError(unexpectedException);
                if (network) {
                    code = 6121;
                } else {
                    code = ErrorCodes.INTERNAL_ERROR;
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                errorType = "renderer";
                Exception rendererException = e.getRendererException();
                // Crypto exceptions are mapped by their codec error code, and codes not listed
                // fall to a generic crypto code.
                if (rendererException instanceof MediaCodec.CryptoException) {
                    final MediaCodec.CryptoException ce = (MediaCodec.CryptoException) rendererException;
                    switch (ce.getErrorCode()) {
                        case MediaCodec.CryptoException.ERROR_NO_KEY:
                            code = ErrorCodes.CRYPTO_EXCEPTION_NO_KEY_FOUND;
                            break;
                        case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                            code = ErrorCodes.CRYPTO_EXCEPTION_KEY_EXPIRED;
                            break;
                        case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                            code = ErrorCodes.CRYPTO_EXCEPTION_RESOURCE_BUSY;
                            break;
                        case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                            code = ErrorCodes.CRYPTO_EXCEPTION_INSUFFICIENT_PROTECTION;
                            break;
                        case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                            code = ErrorCodes.CRYPTO_EXCEPTION_SESSION_NOT_OPENED;
                            break;
                        default:
                            code = ErrorCodes.CRYPTO_EXCEPTION_REASON_UNKNOWN;
                            break;
                    }
                } else if (rendererException instanceof MediaCodecRenderer.DecoderInitializationException) {
                    code = ErrorCodes.DECODER_INITIALIZATION_FAILED;
                } else {
                    code = ErrorCodes.RENDERER_ERROR;
                }

                errorInfo = new ErrorInfo(errorType, -1, null, Log.getStackTraceString(rendererException));

                break;
            case ExoPlaybackException.TYPE_SOURCE:
                errorType = "source";
                final Exception sourceException = e.getSourceException();
                String url;
                int httpStatusCode = -1;
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    url = null;
                    // A missing data spec or URI is swallowed, leaving url null so that the
                    // non-manifest codes below apply.
                    try {
                        url = ((HttpDataSource.HttpDataSourceException) sourceException).dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                    }

                    // Only invalid response code exceptions carry an HTTP status; other HTTP
                    // failures keep -1, which lands in the last else of each group.
                    if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                        final HttpDataSource.InvalidResponseCodeException ire = (HttpDataSource.InvalidResponseCodeException) sourceException;
                        httpStatusCode = ire.responseCode;
                    }

                    // URLs containing "m3u8" are treated as manifest requests. For example, a 404
                    // on a playlist URL gives ERROR_GETTING_MANIFEST_INVALID_REQUEST, and a 503 on
                    // a segment URL gives NETWORK_ERROR_SERVER_ERROR. A segment failure with no
                    // response, and so status -1, gives NETWORK_ERROR_HTTP_DATASOURCE.
                    if(url != null && url.contains("m3u8")){
                        if (httpStatusCode >= 400 && httpStatusCode < 500) {
                            code = ErrorCodes.ERROR_GETTING_MANIFEST_INVALID_REQUEST;  // url 4xx
                        }else if (httpStatusCode >=500 && httpStatusCode < 600) {
                            code = ErrorCodes.ERROR_GETTING_MANIFEST_SERVER_ERROR; // url 5xx
                        }else{
                            code = ErrorCodes.ERROR_GETTING_MANIFEST; // url issue
                        }
                    }else {
                        if (httpStatusCode >= 400 && httpStatusCode < 500) {
                            code = ErrorCodes.NETWORK_ERROR_INVALID_REQUEST;  // 4xx
                        } else if (httpStatusCode >= 500 && httpStatusCode < 600) {
                            code = ErrorCodes.NETWORK_ERROR_SERVER_ERROR;  // 5xx
                        } else {
                            code = ErrorCodes.NETWORK_ERROR_HTTP_DATASOURCE;  // bad url
                        }
                    }

                } else if (sourceException instanceof ParserException) {
                    code = ErrorCodes.PARSER_ERROR;
                    url = null;
                } else if (sourceException instanceof FileNotFoundException) {
                    code = ErrorCodes.ONLINE_SOURCE_ERROR_FILE_NOT_FOUND;
                    url = null;
                } else {
                    code = ErrorCodes.NETWORK_ERROR;
                    url = null;
                }

                // The URL is kept only for HTTP source errors; parser, file-not-found and other
                // source errors report null.
                errorInfo = new ErrorInfo(errorType, httpStatusCode, url,
                        sourceException != null ? Log.getStackTraceString(sourceException) : null);
                break;
        }

        // Every branch of the switch assigns errorInfo, so it is non-null here.
        Logger.error("VdoNonSecure", "epError: " + errorInfo.toString() + "--" + Log.getStackTraceString(e));

        // The user-facing message is looked up from the final code alone.
        String message = ErrorMessages.getMessage(code);

        return new ErrorReport(code, message, errorInfo);
    }
}
