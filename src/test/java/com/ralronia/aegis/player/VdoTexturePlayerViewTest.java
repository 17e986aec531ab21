/*
 * Checks that VdoTexturePlayerView gives its ExoPlayer the Surface built on the TextureView's
 * SurfaceTexture and takes it back with null when that texture is destroyed. The test plays the
 * platform by calling the TextureView's own listener directly. The player is a dynamic proxy that
 * records each setVideoSurface argument in order.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.testing.Host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VdoTexturePlayerViewTest {

    @Test
    public void handsTheTextureSurfaceToThePlayerAndTakesItBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VdoTexturePlayerView view = new VdoTexturePlayerView(activity);
        TextureView texture = Host.find(view, TextureView.class);
        TextureView.SurfaceTextureListener platform = texture.getSurfaceTextureListener();

        // With no player set yet, availability and destruction must both go through, and returning
        // true from destroyed tells the platform to release that SurfaceTexture.
        platform.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertTrue(platform.onSurfaceTextureDestroyed(new SurfaceTexture(0)));

        List<Surface> handed = new ArrayList<>();
        // The proxy answers null to every call, which only works for void or object-returning
        // methods; a primitive return would make the proxy throw NullPointerException.
        view.player = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[]{ExoPlayer.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setVideoSurface")) handed.add((Surface) args[0]);
                    return null;
                });
        platform.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertEquals(1, handed.size());
        Surface surface = handed.get(0);
        assertNotNull(surface);
        assertTrue(surface.isValid());

        // Destruction hands the player null as its second call and releases the Surface handed out
        // before, so it is no longer valid.
        platform.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertEquals(2, handed.size());
        assertNull(handed.get(1));
        assertFalse(surface.isValid());

        // a player set once the surface is there gets it too
        ExoPlayer player = view.player;
        view.player = null;
        platform.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        // The player was null when the texture came up, so this third call can only come from
        // setPlayer handing over the surface that already exists.
        view.setPlayer(player);
        assertEquals(3, handed.size());
        assertTrue(handed.get(2).isValid());
    }
}
