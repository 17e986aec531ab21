/*
 * Renders an ExoPlayer's video into a TextureView inflated from a layout, giving the player a
 * Surface built from the texture. setPlayer and the texture-available callback each attach the
 * surface, so whichever runs last connects them; on destruction the player is detached before the
 * Surface is released.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.events.PlayerFrameLayout;

/**
 * View that renders the player's video onto a TextureView
 */
public class VdoTexturePlayerView extends PlayerFrameLayout {

    private TextureView textureView;
    public ExoPlayer player;
    private Surface surface;

    public VdoTexturePlayerView(Context context) {
        super(context);
        initViews(context);
    }

    public VdoTexturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    /**
     * Sets the player that renders onto this view, handing it the texture's surface if that is already available.
     */
    public void setPlayer(ExoPlayer player) {
        this.player = player;
        // Before the texture is available, the surface is attached later by
        // onSurfaceTextureAvailable.
        if (player != null && surface != null) {
            player.setVideoSurface(surface);
        }
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.vdo_scrubbing_player_view, this);

        textureView =  findViewById(R.id.texture_view);

        setupTextureListener();
    }

    private void setupTextureListener() {
        // Setup TextureView listeners
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // A new Surface is built for each available texture and handed to any player that
                // is already set.
                surface = new Surface(st);
                if (player != null) {
                    player.setVideoSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                if (player != null) {
                    player.setVideoSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true tells TextureView it may release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }
}
