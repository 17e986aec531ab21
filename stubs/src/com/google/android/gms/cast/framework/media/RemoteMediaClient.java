/* Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (stubs/): controls the media of a Cast
 * session. No device renders it: the client keeps the play state and a position that advances with
 * SystemClock.elapsedRealtime() while playing, up to the stream duration (then it stops playing). Registered
 * Callbacks hear every status change on the calling thread. Made by SessionManager.startSession (the test hook),
 * playing its MediaInfo from position 0. */
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {

    /** Listener of status changes (play state, position jumps, stop). */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    @Nullable
    private MediaInfo mediaInfo;
    private boolean playing;
    private long positionMs;          // position when last paused/seeked/started
    private long playingSinceRealtime; // elapsedRealtime when playback last (re)started

    public RemoteMediaClient(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
        this.positionMs = 0;
        this.playing = true;
        this.playingSinceRealtime = SystemClock.elapsedRealtime();
    }

    /** The media loaded on the receiver, or null after stop(). */
    @Nullable
    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized boolean isPlaying() {
        settle();
        return playing;
    }

    public synchronized boolean isPaused() {
        settle();
        return mediaInfo != null && !playing;
    }

    /** Duration in ms from the MediaInfo, or MediaInfo.UNKNOWN_DURATION (also when nothing is loaded). */
    public synchronized long getStreamDuration() {
        return mediaInfo != null ? mediaInfo.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
    }

    /** Current position in ms. */
    public synchronized long getApproximateStreamPosition() {
        settle();
        return currentPosition();
    }

    /** Plays from the current position (from 0 when the media had ended). */
    public void play() {
        synchronized (this) {
            settle();
            if (mediaInfo == null || playing) {
                return;
            }
            if (atEnd()) {
                positionMs = 0;
            }
            playing = true;
            playingSinceRealtime = SystemClock.elapsedRealtime();
        }
        notifyStatus();
    }

    public void pause() {
        synchronized (this) {
            settle();
            if (!playing) {
                return;
            }
            positionMs = currentPosition();
            playing = false;
        }
        notifyStatus();
    }

    /** Pauses when playing, plays otherwise. */
    public void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /** Moves to {@code positionMs} (clamped to 0..duration), keeping the play state. */
    public void seek(long positionMs) {
        synchronized (this) {
            if (mediaInfo == null) {
                return;
            }
            long duration = mediaInfo.getStreamDuration();
            long target = Math.max(0, positionMs);
            if (duration > 0) {
                target = Math.min(target, duration);
            }
            this.positionMs = target;
            this.playingSinceRealtime = SystemClock.elapsedRealtime();
        }
        notifyStatus();
    }

    /** Stops playback and unloads the media. */
    public void stop() {
        synchronized (this) {
            if (mediaInfo == null) {
                return;
            }
            playing = false;
            positionMs = 0;
            mediaInfo = null;
        }
        notifyStatus();
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private long currentPosition() {
        if (!playing) {
            return positionMs;
        }
        long position = positionMs + (SystemClock.elapsedRealtime() - playingSinceRealtime);
        long duration = mediaInfo != null ? mediaInfo.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private boolean atEnd() {
        long duration = mediaInfo != null ? mediaInfo.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
        return duration > 0 && positionMs >= duration;
    }

    /** Ends playback once the position has reached the duration. */
    private void settle() {
        if (playing) {
            long position = currentPosition();
            long duration = mediaInfo != null ? mediaInfo.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
            if (duration > 0 && position >= duration) {
                positionMs = duration;
                playing = false;
            }
        }
    }

    private void notifyStatus() {
        for (Callback callback : callbacks) {
            callback.onStatusUpdated();
        }
    }
}
