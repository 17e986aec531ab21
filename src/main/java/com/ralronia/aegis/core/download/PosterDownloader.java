package com.ralronia.aegis.core.download;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.io.ByteStreams;
import com.ralronia.aegis.core.localization.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads a poster image to a file on a thread of its own and tells its listeners when done.
 */
public class PosterDownloader {

    private static final String TAG = "PosterDownloader";
    private static final int TIMEOUT_MS = 12000;

    /**
     * Called on the download's thread once it ends.
     */
    public interface Listener {
        /**
         * @param filePath the poster file, or null if the download failed
         */
        void onPosterDownloaded(@Nullable String filePath);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public PosterDownloader() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * @param url      poster url
     * @param destPath file the poster is written to (its folder is created)
     * @param videoId  media the poster belongs to (for logs), may be null
     */
    public void start(String url, String destPath, @Nullable String videoId) {
        Thread thread = new Thread(() -> {
            String result = null;
            try {
                download(url, new File(destPath));
                result = destPath;
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "poster of " + videoId + " not downloaded: " + Log.getStackTraceString(e));
            }
            for (Listener listener : listeners) {
                listener.onPosterDownloaded(result);
            }
        }, "PosterDownloader");
        thread.setDaemon(true);
        thread.start();
    }

    private static void download(String url, File dest) throws IOException {
        File folder = dest.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("poster response " + code + " for " + url);
            }
            File temp = new File(dest.getPath() + ".part");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                ByteStreams.copy(in, out);
            }
            if (dest.exists() && !dest.delete() || !temp.renameTo(dest)) {
                throw new IOException("cannot write " + dest);
            }
        } finally {
            conn.disconnect();
        }
    }
}
