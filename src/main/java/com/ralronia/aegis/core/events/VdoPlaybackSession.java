package com.ralronia.aegis.core.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.ralronia.aegis.core.data.RoutingDataSource;
import com.ralronia.aegis.core.localization.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the media3 player of one playback: of a player view (keyed by the view's instance id) or of
 * the playback service (keyed by its session id), so that the player outlives the views bound to it.
 * {@link PlaybackHolder} is the playback service's name for the same thing.
 */
public class VdoPlaybackSession implements SessionListener {

    private static final String TAG = "VdoPlaybackSession";
    static final String USER_AGENT = "Aegis/1.28.9";

    /**
     * Guarded by its own monitor; one entry per id, created on first request and removed only by
     * release.
     */
    private static final Map<String, VdoPlaybackSession> sessions = new HashMap<>();

    private final Context context;
    private final String id;
    private final ExoPlayer player;

    VdoPlaybackSession(Context context, String id) {
        // Sessions sit in a static map, so they keep the application context where there is one
        // rather than an activity's.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.id = id;
        this.player = createPlayer(this.context);
    }

    /**
     * Returns the playback session of the given id, creating it (and its player) if needed.
     */
    public static VdoPlaybackSession getInstance(Context context, String instanceId) {
        synchronized (sessions) {
            VdoPlaybackSession session = sessions.get(instanceId);
            if (session == null) {
                session = new VdoPlaybackSession(context, instanceId);
                sessions.put(instanceId, session);
            }
            return session;
        }
    }

    static PlaybackHolder obtainHolder(Context context, String sessionId) {
        synchronized (sessions) {
            VdoPlaybackSession session = sessions.get(sessionId);
            // A plain session under the same id is swapped for a holder, and its player is
            // released first so that one id never keeps two live players; a holder already there
            // is returned as is.
            if (!(session instanceof PlaybackHolder)) {
                if (session != null) session.player.release();
                session = new PlaybackHolder(context, sessionId);
                sessions.put(sessionId, session);
            }
            return (PlaybackHolder) session;
        }
    }

    /**
     * Releases the playback session of the given id and its player; does nothing for an unknown id.
     */
    public static void release(Context context, String instanceId) {
        VdoPlaybackSession session;
        // Only the map update is locked; the player is released outside the lock.
        synchronized (sessions) {
            session = sessions.remove(instanceId);
        }
        if (session != null) {
            Logger.debug(TAG, "release " + instanceId);
            session.player.release();
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Returns the listener for the commands of the media session that plays this session's player.
     */
    public SessionListener getSessionListener() {
        return this;
    }

    /**
     * Returns the {@link com.ralronia.aegis.player.VdoPlayerSetting.VdoPlaybackMode} name in use.
     */
    public String getPlaybackMode() {
        return PlayerSettings.getVdoPlayingPlaybackMode(context);
    }

    @Override
    public void onStop() {
        Logger.debug(TAG, "stop requested: " + id);
        // keep the stopped player from resuming on its own when it is prepared again
        player.setPlayWhenReady(false);
    }

    /**
     * Builds a player with the buffer goal of the applied {@link PlayerSettings} ("BUFFERING_GOAL_MS"),
     * reading media through {@link RoutingDataSource} (http(s), or the local files of a download) and
     * retrying loads as {@link RetryPolicy} says.
     */
    static ExoPlayer createPlayer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PlayerSettings.VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // The goal is at least 1000 ms, and the other three durations (min, max, for playback,
        // after rebuffer) are capped at it so none exceeds the maximum buffer: a goal of 1000
        // gives 1000/1000/1000/1000, a goal of 3000 gives 3000/3000/2500/3000.
        int maxBufferMs = Math.max(1000, prefs.getInt("BUFFERING_GOAL_MS", DefaultLoadControl.DEFAULT_MAX_BUFFER_MS));
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(Math.min(15000, maxBufferMs), maxBufferMs,
                        Math.min(2500, maxBufferMs), Math.min(5000, maxBufferMs))
                .build();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
                new RoutingDataSource.RoutingDataSourceFactory().setUserAgent(USER_AGENT))
                .setLoadErrorHandlingPolicy(new RetryPolicy());
        return new ExoPlayer.Builder(context)
                .setLooper(Looper.getMainLooper())
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
    }
}
