package com.ralronia.aegis.core.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.ralronia.aegis.player.VdoInitParams;

/**
 * Surface the player renders video onto. The host view listens to the surface's lifecycle through
 * {@link #setSurfCallback(SurfaceHolder.Callback)} and to shutter requests of the player through
 * {@link #setShutterCallback(ShutterCallback)}.
 */
public class VideoSurfaceView extends SurfaceView {

    /**
     * Callbacks from the player to the host view about what covers the surface.
     */
    public interface ShutterCallback {

        /** The surface content is stale (a new media item is loading): cover it. */
        void onShutterRequested();

        /** A media item with new init params is about to render on the surface. */
        void onNewInitParams(VdoInitParams vdoInitParams);
    }

    @Nullable
    private SurfaceHolder.Callback surfCallback;

    @Nullable
    private ShutterCallback shutterCallback;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the callback for the creation, change and destruction of the surface, replacing the
     * previously set one.
     */
    public void setSurfCallback(@Nullable SurfaceHolder.Callback callback) {
        SurfaceHolder holder = getHolder();
        if (surfCallback != null) {
            holder.removeCallback(surfCallback);
        }
        surfCallback = callback;
        if (callback != null) {
            holder.addCallback(callback);
        }
    }

    public void setShutterCallback(@Nullable ShutterCallback callback) {
        shutterCallback = callback;
    }

    @Nullable
    public ShutterCallback getShutterCallback() {
        return shutterCallback;
    }
}
