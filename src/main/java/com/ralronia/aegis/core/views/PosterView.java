package com.ralronia.aegis.core.views;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.common.io.ByteStreams;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.localization.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the poster (album art) of a media: loads the image from an http(s) URL or a local file
 * off the main thread, shows it, and reports its aspect ratio to the {@link AspectRatioListener}.
 */
public class PosterView extends ImageView {

    /**
     * Told the width / height ratio of each poster shown.
     */
    public interface AspectRatioListener {
        void onAspectRatioChanged(float aspectRatio);
    }

    private static final String TAG = "PosterView";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PosterView-loader");
        t.setDaemon(true);
        return t;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Nullable
    private AspectRatioListener aspectRatioListener;

    // incremented per load request; results of older requests are dropped
    private int loadGeneration = 0;

    public PosterView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    public void setAspectRatioListener(@Nullable AspectRatioListener listener) {
        aspectRatioListener = listener;
    }

    /**
     * Loads and shows a poster.
     *
     * @param posterUrl  http(s) URL, file/content URI or local file path of the image
     * @param paletteUri URI of an already loaded copy of the poster; used when
     *                   {@code posterUrl} is empty
     * @param width      width the poster is shown at (px, 0 if unknown); the image is decoded
     *                   no larger than needed
     * @param height     height the poster is shown at (px, 0 if unknown)
     */
    public void loadPoster(@Nullable String posterUrl, @Nullable Uri paletteUri, int width, int height) {
        final int generation = ++loadGeneration;
        String poster = posterUrl != null && !posterUrl.isEmpty()
                ? posterUrl
                : paletteUri != null ? paletteUri.toString() : null;
        if (poster == null) {
            Logger.error(TAG, "no poster to load");
            return;
        }
        String preloaded = DbAdapter.getInstance(getContext()).getCachedAlbumArtPath(poster);
        final String source = preloaded != null && new File(preloaded).isFile() ? preloaded : poster;
        final ContentResolver resolver = getContext().getContentResolver();
        LOADER.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] bytes = readImage(resolver, source);
                bitmap = decode(bytes, width, height);
                if (bitmap == null) {
                    Logger.error(TAG, "poster could not be decoded: " + source);
                }
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "poster load failed: " + source + " " + Log.getStackTraceString(e));
            }
            final Bitmap result = bitmap;
            if (result != null) {
                mainHandler.post(() -> showPoster(generation, result));
            }
        });
    }

    private void showPoster(int generation, Bitmap bitmap) {
        if (generation != loadGeneration) {
            return;
        }
        setImageBitmap(bitmap);
        if (aspectRatioListener != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            aspectRatioListener.onAspectRatioChanged((float) bitmap.getWidth() / bitmap.getHeight());
        }
    }

    private static byte[] readImage(ContentResolver resolver, String source) throws IOException {
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                try (InputStream in = connection.getInputStream()) {
                    return ByteStreams.toByteArray(in);
                }
            } finally {
                connection.disconnect();
            }
        }
        if (scheme == null || scheme.length() == 1) {
            // plain file path (a one-letter "scheme" is a drive letter)
            try (InputStream in = new FileInputStream(source)) {
                return ByteStreams.toByteArray(in);
            }
        }
        if ("file".equalsIgnoreCase(scheme)) {
            try (InputStream in = new FileInputStream(uri.getPath())) {
                return ByteStreams.toByteArray(in);
            }
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + source);
            }
            return ByteStreams.toByteArray(in);
        }
    }

    @Nullable
    private static Bitmap decode(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= width
                    && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
