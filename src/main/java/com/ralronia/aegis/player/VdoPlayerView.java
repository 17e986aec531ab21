/*
 * Hosts video playback in three stacked resizable containers: the video surface with watermark and
 * shutter overlays, the album art poster, and the controls. initialize, resume and restore set
 * initRequested and register local broadcast receivers, but tryInitialize proceeds only once the
 * surface reports it was created. In DEFAULT mode the player comes from a per-instance
 * VdoPlaybackSession; in the other modes it comes from a MediaController connected asynchronously
 * to VdoPlaybackService. startPlayback wraps the player in VdoPlayerImpl and notifies
 * InitializationListeners. Views coordinate through the "vdo_player_state_filter" broadcast:
 * initialize announces this instance as active, and any other view that is not packed up
 * deinitializes and packs itself up.
 */
package com.ralronia.aegis.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.android.gms.cast.framework.CastContext;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.events.PlayerController;
import com.ralronia.aegis.core.events.PlayerControlsView;
import com.ralronia.aegis.core.events.PlayerFrameLayout;
import com.ralronia.aegis.core.events.PlayerSettings;
import com.ralronia.aegis.core.events.ResizableContainer;
import com.ralronia.aegis.core.events.VdoPlaybackSession;
import com.ralronia.aegis.core.events.VdoPlayerImpl;
import com.ralronia.aegis.core.events.VideoSurfaceView;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.core.overlay.BlackOverlayView;
import com.ralronia.aegis.core.views.PosterView;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * View to render video content, use {@link VdoPlayer} for all media operations.
 */
public class VdoPlayerView extends PlayerFrameLayout implements PlayerHost {

    public interface Callback {
        void onPrepared();
    }

    /**
     * Intent action of the local broadcasts carrying watermark annotations.
     * {@link VdoPlayerView#VDO_PLAYER_VIEW_ID} holds the id of the target player view.
     */
    public static final String VDO_PLAYER_ANNOTATION_FILTER = "vdo_player_annotation_filter";

    /**
     * extras String holding the Base64 encoded annotation json in
     * {@link VdoPlayerView#VDO_PLAYER_ANNOTATION_FILTER} broadcasts.
     */
    public static final String VDO_PLAYER_ANNOTATION = "vdo_player_annotation";

    /**
     * extras String containing the id of the player view an annotation broadcast is meant for.
     * @see #VDO_PLAYER_ANNOTATION_FILTER
     */
    public static final String VDO_PLAYER_VIEW_ID = "vdo_player_view_id";


    /**
     * Holds the last positive ratio passed to setAspectRatio; zero, negative and NaN values are
     * ignored there.
     */
    private float aspectRatio = 16f/9f;
    /**
     * A set, so adding the same listener twice keeps one entry; copy-on-write iteration lets a
     * listener add or remove listeners from inside a notification loop.
     */
    private final CopyOnWriteArraySet<InitializationListener> initializationListeners = new CopyOnWriteArraySet<>();
    // 1: normal stretch mode, 2: no stretching
    private int stretchMode = VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO;
    /**
     * Stays 0 until the first valid onVideoSize report, and applyStretchMode does nothing while it
     * is 0.
     */
    private float videoAspectRatio = 0f;
    /**
     * Stays 0 until the poster reports its ratio; in maintain-aspect mode it is applied to the
     * album art container only when non-zero.
     */
    private float albumArtAspectRatio = 0f;

    /**
     * True from packUp until the next initialize, resume or restore; notifyInitialized, the
     * surface callback and the watermark and poster listeners check it to drop work that arrives
     * after packing up.
     */
    private boolean packedUp = false;

    /**
     * tryInitialize needs both this and initRequested, so whichever of the surface creation or the
     * init request comes second starts playback.
     */
    private boolean surfaceReady = false;

    /**
     * Cleared in startPlayback, so a surface re-created after playback has started does not start
     * it again.
     */
    private boolean initRequested = false;

    /**
     * Consumed and cleared by notifyInitialized, so a saved state is applied at most once.
     */
    @Nullable
    private PlaybackState restoreState;

    /**
     * Tracks only the state receiver; surfaceCreated uses it to decide whether the receivers need
     * registering again.
     */
    private boolean receiversRegistered = false;

    /**
     * Parameters of the media currently shown, set either by the shutter callback or the first
     * rendered frame; onRenderedFirstFrame compares against them, and notifyDeinitialized clears
     * them.
     */
    private VdoInitParams initParams;
    /**
     * Set when another view became active; it blocks re-initialization on surface creation as well
     * as video size and watermark updates until reattachListener clears it.
     */
    private boolean deinitialized = false;

    /**
     * True after onNewInitParams and cleared in notifyInitialized; while true, a first frame whose
     * params differ does not schedule another delayed reset.
     */
    private boolean initDelayed = false;

    /**
     * Set only when the view is detached while a player exists, so onAttachedToWindow re-adds the
     * listener only after such a detach.
     */
    private boolean detachedFromWindow = false;

    /**
     * Runs the delayed album art resets on the main thread; onNewInitParams removes every pending
     * callback on it.
     */
    private Handler delayHandler = new Handler(Looper.getMainLooper());

    // id of the currently active player view; annotations for other views are ignored
    private String activePlayerViewId;

    /**
     * BroadcastReceiver to receive broadcasts when {@link LocalBroadcastManager} receives
     * an event with action "vdo_player_state_filter"
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // The broadcast sent by this instance's own initialize also arrives here, because the
        // receiver is registered before sending, and then the ids match.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                activePlayerViewId = intent.getStringExtra("vdo_active_player_view_id");
                // Another view announced as active while this one is still live means this view
                // gives way and packs up; otherwise, with the ids matching or this view already
                // packed up, the surface and listener are restored.
                if(!instanceId.equals(activePlayerViewId) && !packedUp) {
                    notifyDeinitialized();
                } else {
                    reattachListener();
                }
            }
        }
    };

    /**
     * Receiver to get watermark annotation json data from intents.
     */
    private final BroadcastReceiver annotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String annotationJson = intent.getStringExtra(VdoPlayerView.VDO_PLAYER_ANNOTATION);
                // An annotation is accepted only when its target id equals the last announced
                // active view id, this view is not packed up and a payload is present.
                if(intent.getStringExtra(VdoPlayerView.VDO_PLAYER_VIEW_ID).equals(activePlayerViewId) && !packedUp && annotationJson != null) {
                    try {
                        // The payload is Base64 text (NO_WRAP) of UTF-8 JSON; it is decoded before
                        // being parsed into watermark configs, and malformed JSON is only logged.
                        annotationJson = new String(Base64.decode(annotationJson, Base64.NO_WRAP), "UTF-8");
                        final WatermarkConfig[] configs = Logger.parseWatermarks(annotationJson);
                        if(watermarkView != null ) {
                            watermarkView.setWms(configs);
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        Logger.error("VdoPlayerView", Log.getStackTraceString(e));
                    }
                }
            }
        }
    };

    /**
     * The pending or completed MediaController connection, used only in the non-default playback
     * modes; packUp releases it through releaseMediaController.
     */
    private ListenableFuture controllerFuture;

    /**
     * controller for central playback operations
     *
     * @see VdoPlayerImpl
     */
    private VdoPlayerImpl playerImpl;

    private final UsageSyncScheduler usage;

    private PlayerOption playerOption;

    /**
     * A random id per view instance, used as the id in state broadcasts, the key for
     * VdoPlaybackSession and the id passed to VdoPlayerImpl.bind.
     */
    private final String instanceId;

    /**
     * Used to post the early not-ready initialization notice from startPlayback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /*
        controller callbacks
     */

    private Player.Listener playerListener = new Player.Listener() {
        // Decides when to hide the shutter and album art after a frame renders, with a short delay
        // in some cases.
        @Override
        public void onRenderedFirstFrame() {
            if (player != null) {
                watermarkView.setVisibility(VISIBLE);
                MediaItem mediaItem = player.getCurrentMediaItem();
                // With no current media item there is nothing to compare, so the shutter and album
                // art are cleared right away.
                if(mediaItem == null) {
                    resetAlbumArtView();
                    return;
                }
                // Items flagged "isAudio" in their metadata extras keep the album art and shutter
                // as they are.
                if(mediaItem.mediaMetadata != null
                        && mediaItem.mediaMetadata.extras!= null
                        && mediaItem.mediaMetadata.extras.getBoolean("isAudio")) {
                    return;
                }
                VdoInitParams currVdoInitParams = DeviceLanguage.toInitParams(mediaItem);

                // First frame since the params were cleared: adopt the item's params and reset
                // after 150 ms.
                if(initParams == null){
                    initParams = currVdoInitParams;
                    delayHandler.postDelayed(VdoPlayerView.this::resetAlbumArtView, 150);
                } else {
                    try {
                        // Same media as the recorded params resets immediately; different media
                        // resets after 100 ms unless onNewInitParams already announced new params,
                        // in which case nothing is scheduled here.
                        if(currVdoInitParams != null && currVdoInitParams.equals(initParams)) {
                            resetAlbumArtView();
                        }
                        else if (!initDelayed) {
                            delayHandler.postDelayed(VdoPlayerView.this::resetAlbumArtView, 100);
                        }
                    } catch (NullPointerException e) {
                        resetAlbumArtView();
                    }
                }
            }
        }
    };

    /*
    view and sub-views
     */

    private final VideoSurfaceView surfaceView;

    /**
     * {@link WatermarkView} and the shutter view are placed on top of {@link #surfaceView}
     * inside {@link #videoContainer}; controls and album art render inside their own
     * {@link ResizableContainer} subviews.
     */
    private final WatermarkView watermarkView;
    private final BlackOverlayView shutterView;
    private final PosterView posterView;
    private final ResizableContainer albumArtContainer;
    private final ResizableContainer videoContainer;
    private final ResizableContainer overlayContainer;
    private final PlayerControlsView controlsView;
    /**
     * Mirrors the mode set on the containers; it starts from videoContainer's default and changes
     * only through setResizeMode.
     */
    private int resizeMode;

    public VdoPlayerView(Context context) {
        this(context,null);
    }

    public VdoPlayerView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public VdoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        usage = UsageSyncScheduler.getInstance(context);
        instanceId = UUID.randomUUID().toString();

        setBackgroundColor(Color.BLACK);
        surfaceView = new VideoSurfaceView(context, null);
        surfaceView.setSurfCallback(surfCallback);
        surfaceView.setShutterCallback(shutterListener);
        surfaceView.setId(Logger.ViewIdGenerator.generateViewId());
        watermarkView = new WatermarkView(context);
        // Hidden until the first rendered frame or new init params make it visible.
        watermarkView.setVisibility(INVISIBLE);
        shutterView = new BlackOverlayView(context);
        posterView = new PosterView(context);
        posterView.setAspectRatioListener(aspectRatioListener);
        albumArtContainer = new ResizableContainer(context);
        // Hidden until setAlbumArt shows it.
        albumArtContainer.setVisibility(View.GONE);
        videoContainer = new ResizableContainer(context);
        overlayContainer = new ResizableContainer(context);
        final FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        matchParentParams.gravity = Gravity.CENTER;

        // set up controls
        controlsView = new PlayerControlsView(context);
        final FrameLayout.LayoutParams controllerLp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        /*
         * add different types of views to corresponding subviews
         */
        videoContainer.addView(surfaceView, matchParentParams);
        // Added after the surface and before the shutter, so a shown shutter covers the watermark
        // as well as the video.
        videoContainer.addView(watermarkView, matchParentParams);
        videoContainer.addView(shutterView, matchParentParams);

        overlayContainer.addView(controlsView, controllerLp);

        albumArtContainer.addView(posterView, matchParentParams);

        resizeMode = videoContainer.getResizeMode();
        // set the same resize mode on album art
        albumArtContainer.setResizeMode(resizeMode);

        // Order of adding sets stacking: album art draws over the video, and the overlay with the
        // controls draws on top of both.
        addView(videoContainer, matchParentParams);

        addView(albumArtContainer, matchParentParams);
        addView(overlayContainer, matchParentParams);
    }


    @Override
    public void addInitializationListener(InitializationListener initListener) {
        usage.logCaller();
        // Null is ignored; adding the same listener again has no effect because the set keeps one
        // entry.
        if (initListener != null) {
            initializationListeners.add(initListener);
        }
    }

    public void disableAlbumArt() {
        albumArtContainer.setVisibility(View.GONE);
    }

    /**
     * Get the internal state of the player.
     *
     * @return last internal state or null if never attached to a player
     */
    public @Nullable
    PlaybackState getLastPlaybackState() {
        usage.logCaller();
        // packUp does not clear playerImpl, so the state can still be read after packing up, which
        // is what restore expects; it is null only before the first startPlayback.
        if (playerImpl != null) {
            return playerImpl.getLastPlaybackState();
        } else {
            return null;
        }
    }

    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        usage.logCaller();
        // playerImpl exists only after startPlayback has run, so calls made before the surface is
        // ready or the controller connects throw.
        if (playerImpl != null) {
            return playerImpl;
        } else {
            throw new PlayerHostNotReadyException();
        }
    }

    /**
     * Returns the resize mode being used.
     *
     * @return The resize mode.
     */
    public int getResizeMode() {
        usage.logCaller();
        return resizeMode;
    }

    /**
     * @return 1 (normal stretch mode) or 2 (no stretching)
     * @deprecated In most cases, {@link #getResizeMode()} can be used for an alternative.
     */
    @Deprecated
    public int getVideoStretchMode() {
        usage.logCaller();
        return stretchMode;
    }

    @Override
    public void initialize(InitializationListener listener) {
        usage.logCaller();
        // Receivers are registered before the broadcast is sent so this view receives its own
        // announcement and reattaches, while every other live view packs up.
        packedUp = false;
        registerReceivers();
        // assume that the current instance would now be considered active
        activePlayerViewId = instanceId;
        Intent updateStateIntent = new Intent("vdo_player_state_filter");
        updateStateIntent.putExtra("vdo_active_player_view_id", activePlayerViewId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateStateIntent);
        Log.i("VdoPlayer", "Init VdoPlayer/1.28.9 [" + Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT + "]");
        addInitializationListener(listener);
        // Passes false; if the surface is not ready yet, surfaceCreated later retries with true.
        initRequested = true;
        tryInitialize(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-adds the listener only when an earlier detach removed it while a player existed.
        if (player != null && detachedFromWindow) {
            player.addListener(playerListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (player != null) {
            detachedFromWindow = true;
            player.removeListener(playerListener);
        }
    }

    /**
     * Packs up the player. Use {@link #resume()} or {@link #restore(PlaybackState)} and a
     * {@link PlayerHost.InitializationListener} to activate the player again.
     */

    public void packUp() {
        usage.logCaller();

        // unregister broadcast receivers
        unregisterReceivers();
        // pause if in default playback mode
        if (PlayerSettings.getVdoPlayingPlaybackMode(getContext()).equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            pausePlayer();
        }
        if(player != null) {
            player.removeListener(playerListener);
        }

        if(playerImpl != null) {
            playerImpl.stop();
            playerImpl.releaseResources();
        }
        releaseMediaController();

        // clear watermark view
        watermarkView.clearWatermarks();

        // Set last, after everything is released; callbacks that arrive later check it and do
        // nothing.
        packedUp = true;
    }

    /**
     * Forcefully pauses the video.
     * @hide
     */
    public void pausePlayer() {
        usage.logCaller();

        if (playerImpl != null) {
            // Does nothing before startPlayback has created playerImpl.
            playerImpl.setPlayWhenReady(false);
        }
    }

    /**
     * Forcefully releases the playback session of this view.
     * @hide
     */

    public void releasePlayer() {
        try {
            // Errors from releasing the session are logged, not thrown.
            VdoPlaybackSession.release(getContext(), instanceId);
        } catch (Exception e){
            Logger.error("VdoPlayerView", Log.getStackTraceString(e));
        }
    }

    @Override
    public void removeInitializationListener(InitializationListener initListener) {
        usage.logCaller();
        if (initListener != null) {
            initializationListeners.remove(initListener);
        }
    }

    /**
     * Restores the player after it has been packed up. Use {@link PlayerHost.InitializationListener} to
     * activate the player.
     *
     * @param playbackState internal state of the player
     * @see #getLastPlaybackState()
     */
    public void restore(PlaybackState playbackState) {
        usage.logCaller();
        // Unlike initialize, this does not broadcast the active id, so other views are not told to
        // pack up.
        packedUp = false;
        initRequested = true;
        // Applied in notifyInitialized only when the player turns out to be neither ready nor
        // buffering; otherwise it is discarded.
        restoreState = playbackState;
        registerReceivers();
        // The true passed here flows through to startPlayback, but listeners receive the readiness
        // computed from the player's state instead.
        tryInitialize(true);
    }

    /**
     * Resume the player after it has been packed up, Use {@link PlayerHost.InitializationListener} to
     * activate the player
     *
     * @see #packUp()
     */
    public void resume() {
        usage.logCaller();
        packedUp = false;
        initRequested = true;
        registerReceivers();
        // Same path as restore without a saved state, so listeners decide what to load once
        // initialization succeeds.
        tryInitialize(true);
    }

    /**
     * Show album art/ portrait view
     *
     * @param posterStr url of the poster
     * @param paletteUri Uri of loaded poster bitmap image to get palette from
     */
    public void setAlbumArt(String posterStr, Uri paletteUri) {
        albumArtContainer.setVisibility(View.VISIBLE);
        // Passes the view's current size, which is 0 by 0 before the first layout.
        posterView.loadPoster(posterStr, paletteUri, getWidth(), getHeight());
    }

    @Override
    public void setAspectRatio(float ratio) {
        usage.logCaller();
        if (ratio > 0) {
            aspectRatio = ratio;
            super.setAspectRatio(ratio);
        }
    }

    public void setResizeMode(int resizeMode) {
        usage.logCaller();

        // The new mode goes to all three containers, and only when it differs from the current
        // one.
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            videoContainer.setResizeMode(resizeMode);
            overlayContainer.setResizeMode(resizeMode);
            albumArtContainer.setResizeMode(resizeMode);
        }
    }

    /**
     * Changes the video stretch mode option
     * @param videoStretchMode takes value 1 (normal) or 2 (no stretching),
     *                         any other value will be ignored and warned by logcat
     *
     * @deprecated In most cases, {@link #setResizeMode(int)} can be used for an alternative.
     */
    @Deprecated
    public void setVideoStretchMode(int videoStretchMode) {
        usage.logCaller();
        if (this.stretchMode == videoStretchMode) {
            return;
        }
        // Only the two known stretch constants pass; anything else is logged and leaves both modes
        // unchanged.
        if (videoStretchMode != VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO && videoStretchMode != VIDEO_STRETCH_MODE_STRETCH_TO_FIT) {
            Log.w(TAG, "Invalid video stretch mode : " + videoStretchMode);
            return;
        }
        stretchMode = videoStretchMode;

        // STRETCH_TO_FIT maps to RESIZE_MODE_FIT and MAINTAIN_ASPECT_RATIO to RESIZE_MODE_FILL;
        // the new stretchMode also reaches applyStretchMode on the next video size report.
        setResizeMode(videoStretchMode == VIDEO_STRETCH_MODE_STRETCH_TO_FIT ? RESIZE_MODE_FIT : RESIZE_MODE_FILL);
    }

    /**
     * Shows the shutter view.
     */
    public void showShutterView() {
        shutterView.show();
    }

    // Internal methods

    boolean isPlaybackActive() {
        usage.logCaller();
        return playerImpl != null && playerImpl.isPlaybackActive();
    }

    private void registerAnnotationReceiver() {
        // LocalBroadcastManager keeps a separate record for each registration, so unregistering
        // first stops a repeated call from delivering each broadcast twice.
        unregisterAnnotationReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction(VDO_PLAYER_ANNOTATION_FILTER);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(annotationReceiver, filters);
    }

    private void registerReceivers() {
        registerStateReceiver();
        registerAnnotationReceiver();
    }

    private void registerStateReceiver() {
        unregisterStateReceiver();
        IntentFilter updateStateFilter = new IntentFilter("vdo_player_state_filter");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, updateStateFilter);
        receiversRegistered = true;
    }

    private void reattachListener() {
        // Undoes the hidden surface left by updateAlbumArt and clears deinitialized so size and
        // watermark updates flow again.
        surfaceView.setVisibility(View.VISIBLE);
        deinitialized=false;
        if (player != null) {
            player.addListener(playerListener);
        }
    }

    private void unregisterAnnotationReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(annotationReceiver);
    }

    private void unregisterReceivers() {
        unregisterStateReceiver();
        unregisterAnnotationReceiver();
    }

    private void unregisterStateReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);
        receiversRegistered = false;
    }

    private void releaseMediaController() {
        // controllerFuture is not cleared afterwards, so a later call releases the same future
        // again.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
    }

    /**
     * Hides the video surface and shows the first poster as album art.
     */
    private void updateAlbumArt() {
        // Does nothing until player options have arrived; with no posters the surface is hidden
        // but no album art is shown.
        if (playerOption == null) return;
        surfaceView.setVisibility(View.INVISIBLE);
        if (playerOption.getPosters() != null && !playerOption.getPosters().isEmpty()) {
            setAlbumArt(playerOption.getPosters().get(0).getUrl(), null);
        }
    }

    /**
     * Hides the shutter and, for non audio-only content, the album art.
     */
    private void resetAlbumArtView() {
        shutterView.hide();
        // Audio-only content keeps its album art, since there is no video frame to replace it.
        if (playerOption != null && !playerOption.getAudioOnly()) {
            disableAlbumArt();
        }
    }


    /**
     * BlackView refresh
     */

    private final VideoSurfaceView.ShutterCallback shutterListener = new VideoSurfaceView.ShutterCallback() {
        @Override
        public void onShutterRequested() {
            showShutterView();
        }

        @Override
        public void onNewInitParams(VdoInitParams vdoInitParams) {
            watermarkView.setVisibility(VISIBLE);
            // Recording the new params and removing every pending delayed reset stops an older
            // first-frame reset from firing for the new media.
            initParams = vdoInitParams;
            delayHandler.removeCallbacksAndMessages(null);
            initDelayed = true;
        }
    };

    /**
    * Handles the creation, destruction and resizing of the surface.
    */
    private final SurfaceHolder.Callback surfCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.debug(TAG, "surfChanged: " + format + ", " + width + " x " + height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.debug(TAG, "surf ready");
            surfaceReady = true;
            // A surface created after packUp is ignored; otherwise, if init is pending, the
            // receivers are restored when needed and init is retried unless another view took
            // over.
            if (packedUp) {
                Logger.debug(TAG, "surf: exited before complete");
            } else if(initRequested) {
                if(!receiversRegistered) registerReceivers();
                if (!deinitialized) tryInitialize(true);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug(TAG, "surfDestroyed");
            // tryInitialize now waits for the next surfaceCreated.
            surfaceReady = false;
        }
    };

    private final PlayerController.PlayerOptionsListener optionsListener = new PlayerController.PlayerOptionsListener() {
        @Override
        public void onPlayerOptions(PlayerOption playerOption) {
            // Read later by updateAlbumArt and resetAlbumArtView; null until the controller
            // reports options.
            VdoPlayerView.this.playerOption = playerOption;
        }
    };

    private final PlayerController.VideoSizeListener videoSizeListener = new PlayerController.VideoSizeListener() {
        @Override
        public void onVideoSize(int width, int height, float pixWidthHeightRatio) {
            if (width > 0 && height > 0 && !deinitialized) {
                // A missing, zero or NaN pixel ratio counts as 1; for example 1440x1080 with a
                // pixel ratio of 1.333 gives about 1.777, the same as 1920x1080 with a pixel ratio
                // of 1.
                float pixelWidthHeightRatio = !(pixWidthHeightRatio > 0f) ? 1f : pixWidthHeightRatio;
                videoAspectRatio = pixelWidthHeightRatio * width/height;
                applyStretchMode(stretchMode);
            }
        }
    };

    private final PlayerController.TracksListener watermarkListener = new PlayerController.TracksListener() {
        @Override
        public void onTracks(WatermarkConfig[] wms) {
            // Watermark tracks that arrive after pack-up or deinitialization are dropped.
            if (packedUp || deinitialized) {
                Logger.debug(TAG, "wm: exited before complete");
            } else {
                watermarkView.setWms(wms);
            }
        }
    };

    private final PosterView.AspectRatioListener aspectRatioListener = new PosterView.AspectRatioListener() {
        @Override
        public void onAspectRatioChanged(float aspectRatio) {
            if (packedUp || deinitialized || albumArtContainer == null) {
                Logger.debug(TAG, "wm: exited before complete");
            } else {
                // Stored as well as applied, so a later applyStretchMode pass in maintain-aspect
                // mode restores it.
                albumArtAspectRatio = aspectRatio;
                albumArtContainer.setAspectRatio(aspectRatio);
            }
        }
    };

    private static final String TAG = "VdoPlayerView";

    private void startPlayback(@NonNull Player player, boolean startPlaying) {
        // Cleared before anything else, so a later surfaceCreated does not start a second player.
        initRequested = false;
        if(DeviceLanguage.utils.isCastAvailable(getContext())) {
            CastContext castContext = CastContext.getSharedInstance();
            // While a cast session with a remote media client exists, the local player is paused
            // so that it does not play alongside the cast device.
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null) {
                player.pause();
            }
        }
        this.player = player;
        player.addListener(playerListener);

        playerImpl = new VdoPlayerImpl(getContext(),player, surfaceView, new WeakReference<PlayerControlsView>(controlsView),
                new WeakReference<>(videoSizeListener),
                new WeakReference<PlayerController.TracksListener>(watermarkListener), optionsListener);
        // bind's callback reports whether the player is ready or buffering at the moment it runs.
        playerImpl.bind(instanceId, ()-> notifyInitialized(isPlayerReady(player)));
        // notify listeners right away if the player is not ready yet
        if (!isPlayerReady(player)) {
            // When the player is neither ready nor buffering, a notification with false is posted
            // to the main thread without waiting for bind's callback.
            mainHandler.post(() -> notifyInitialized(false));
        }
    }

    private Player player;

    private boolean isPlayerReady(Player player) {
        // STATE_IDLE and STATE_ENDED count as not ready.
        return player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    boolean isPlayingActive() {
        usage.logCaller();
        // True only after packUp while the player is still playing, such as playback kept going in
        // a non-default mode.
        return playerImpl != null && playerImpl.isPlayingState() && packedUp;
    }

    private void connectMediaController(boolean startPlaying) {
        SessionToken token = new SessionToken(getContext(), new ComponentName(getContext(), VdoPlaybackService.class));
        controllerFuture = new MediaController.Builder(getContext(), token).buildAsync();
        // directExecutor runs these callbacks on whichever thread completes the future.
        Futures.addCallback(controllerFuture, new FutureCallback<MediaController>() {
            @Override
            public void onSuccess(@Nullable MediaController result) {
                onControllerReady(result, startPlaying);
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                Logger.error(TAG, Log.getStackTraceString(t));
                ErrorDescription error = new ErrorDescription(ErrorCodes.SYSTEM_INTERNAL_ERROR,
                        ErrorMessages.getMessage(ErrorCodes.SYSTEM_INTERNAL_ERROR), -1);
                // On a failed connection, every listener receives SYSTEM_INTERNAL_ERROR with its
                // localized message.
                for (InitializationListener listener : initializationListeners) {
                    listener.onInitializationFailure(VdoPlayerView.this, error);
                }
            }
        }, MoreExecutors.directExecutor());
    }

    private void initPlayerForMode(boolean startPlaying) {
        // DEFAULT is stored as the playing mode, which packUp later reads to decide whether to
        // pause.
        PlayerSettings.setVdoPlayingPlaybackMode(getContext(), VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
        // The session is keyed by this view's instanceId, the same key releasePlayer uses.
        playbackSession = VdoPlaybackSession.getInstance(getContext(), instanceId);
        startPlayback(playbackSession.getPlayer(), startPlaying);
    }

    private void notifyInitialized(boolean startPlaying) {
        // A notification arriving after packUp is dropped, restoreState included.
        if (packedUp) {
            Logger.debug(TAG, "packed up");
        } else {
            initDelayed = false;
            if (restoreState != null && !startPlaying) {
                // the media of the restored state, again at its position, captions and play state
                playerImpl.load(restoreState.initParams.getBuilder().setResumeTime((int) restoreState.playbackTimeMs)
                        .setPreferredCaptionsLanguage(restoreState.captionsOverride).setAutoplay(restoreState.wasPlaying).build());
                startPlaying = true;
            }
            restoreState = null;
            for (InitializationListener listener : initializationListeners) {
                listener.onInitializationSuccess(this, playerImpl, startPlaying);
            }
        }
    }

    private void tryInitialize(boolean startPlaying) {
        if (initRequested && surfaceReady) {
            Logger.debug(TAG, "rinit");

            // The requested mode becomes the playing mode before branching; in a non-default mode
            // without the permission nothing starts, no listener is notified, and an error text is
            // shown instead.
            String vdoPlaybackMode = PlayerSettings.getVdoRequestedPlaybackMode(getContext());
            PlayerSettings.setVdoPlayingPlaybackMode(getContext(), vdoPlaybackMode);

            if (!vdoPlaybackMode.equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
                if(checkForegroundServicePermission(getContext())) {
                    connectMediaController(startPlaying);
                }
            } else {
                initPlayerForMode(startPlaying);
            }
        }
    }

    private VdoPlaybackSession playbackSession;

    private boolean checkForegroundServicePermission(Context context) {
        boolean isPermissionGranted = true;
        String errorMsg = DeviceLanguage.utils.getLocalizedString(getContext(), "PLAYBACK_ERROR_MESSAGE", R.string.vdo_playback_detail_error_msg);
        PackageManager packageManager = context.getPackageManager();

        // The check applies only when the app targets UPSIDE_DOWN_CAKE or later; on such devices
        // it checks the granted permission, on older devices only the manifest declaration.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && packageManager.checkPermission(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, errorMsg);
                isPermissionGranted = false;
            }
             else{
                 try {
                     PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                     List<String> listOfPermissions = Arrays.asList(packageInfo.requestedPermissions);
                     if (!listOfPermissions.contains(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)) {
                         isPermissionGranted = false;
                         Log.e(TAG, errorMsg);
                     }
                 } catch (PackageManager.NameNotFoundException e) {
                     Log.e(TAG, e.getMessage());
                 }
             }

        }
        if (!isPermissionGranted) {
            TextView textView = new TextView(getContext());
            String msg = DeviceLanguage.utils.getLocalizedString(getContext(), "PLAYBACK_ERROR_MESSAGE", R.string.vdo_playback_error_message);
            textView.setText(msg);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            // A centered white message is added to this view each time the check fails.
            addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return isPermissionGranted;
    }

    private void onControllerReady(MediaController controller, boolean startPlaying) {
        startPlayback(controller, startPlaying);
    }

    private void notifyDeinitialized() {
        for (InitializationListener initializationListener : initializationListeners) {
            initializationListener.onDeInitializationSuccess();
        }
        // Listeners hear of the deinitialization first; the surface is then hidden behind the
        // first poster before the player is packed up.
        updateAlbumArt();

        deinitialized = true;
        // Cleared so the first frame after reactivation adopts fresh params through the 150 ms
        // path.
        initParams = null;
        packUp();
    }


    private void applyStretchMode(int stretchMode) {
        // Returns until a valid video size has arrived, so a stretch mode set earlier waits for
        // the first size report.
        if (overlayContainer == null || videoContainer == null || albumArtContainer == null || videoAspectRatio == 0) {
            // layout not initialized yet or has invalid aspect ratio
            return;
        }
        // Maintain-aspect mode gives the video and overlay containers the video ratio and the
        // album art its own ratio; stretch-to-fit passes -1 to all three; other values change
        // nothing.
        if (stretchMode == VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO) {
            videoContainer.setAspectRatio(videoAspectRatio);
            overlayContainer.setAspectRatio(videoAspectRatio);
            if (albumArtAspectRatio != 0f) {
                albumArtContainer.setAspectRatio(albumArtAspectRatio);
            }
        } else if (stretchMode == VIDEO_STRETCH_MODE_STRETCH_TO_FIT) {
            videoContainer.setAspectRatio(-1f);
            overlayContainer.setAspectRatio(-1f);
            albumArtContainer.setAspectRatio(-1f);
        }
    }
}
