/* Stand-in for androidx.media3.exoplayer.offline.DownloadManager (stubs/). Not final, so that the project's
 * core.download.DownloadManagerWrapper can extend it. It really fetches each request into a folder of its own,
 * <downloadRoot>/<id with unsafe characters replaced by '_'>:
 *  - HLS (mime type application/x-mpegURL or a .m3u8 uri): the master playlist, the media playlists of the
 *    selected variants/renditions (request.streamKeys; see common.StreamKey; empty = all) and all their segments,
 *    keys and init sections. The local copies are rewritten to point at the local files with absolute file://
 *    URIs: <folder>/master.m3u8 (getLocalManifestFile), <folder>/v<i>/index.m3u8 for variant i, a<i>/ for audio
 *    rendition i, s<i>/ for subtitle rendition i, segments as 00000.<ext>, 00001.<ext>... in those folders.
 *    A uri that is itself a media playlist is kept as master.m3u8 with its segments under v0/.
 *  - anything else: the single file, as <folder>/media<ext>.
 *  - request.extraFiles: each into <folder>/<relativePath>.
 * States go QUEUED -> DOWNLOADING -> COMPLETED or FAILED (any fetch error, e.g. an HTTP 404), and REMOVING on
 * removal; every state change reaches the Listeners on the main looper. Byte counts are the real bytes fetched;
 * contentLength is known (= bytes) once completed. Downloads are kept in a DefaultDownloadIndex (SQLite through the
 * DatabaseProvider), so a new manager finds them, and restarts those that were queued or running. */
package androidx.media3.exoplayer.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.StreamKey;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class DownloadManager {

    private static final String TAG = "DownloadManager";
    /** Name of the local (rewritten) HLS master playlist in a download's folder. */
    public static final String LOCAL_MANIFEST_NAME = "master.m3u8";
    private static final String HLS_MIME_TYPE = "application/x-mpegURL";

    public interface Listener {

        default void onInitialized(DownloadManager downloadManager) {
        }

        /** A download's state changed; finalException is set when it has just FAILED. */
        default void onDownloadChanged(DownloadManager downloadManager, Download download,
                                       @Nullable Exception finalException) {
        }

        default void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        }

        /** No download is queued, running or being removed. */
        default void onIdle(DownloadManager downloadManager) {
        }
    }

    private final DefaultDownloadIndex downloadIndex;
    private final File downloadRoot;
    private final DataSource.Factory upstreamDataSourceFactory;
    private final Executor executor;
    private final Handler mainHandler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Task> tasks = new HashMap<>();
    private volatile boolean initialized;
    private volatile boolean released;

    /**
     * @param downloadRoot              folder under which each download gets its own folder
     * @param upstreamDataSourceFactory source of the bytes (http(s) and, through DefaultDataSource, files)
     * @param executor                  runs the downloads (a single thread runs them one after another)
     */
    public DownloadManager(Context context, DatabaseProvider databaseProvider, File downloadRoot,
                           DataSource.Factory upstreamDataSourceFactory, Executor executor) {
        // Media3 takes a Cache here and stores the fetched data as cache entries. This stub takes
        // a plain folder and writes ordinary files under downloadRoot.
        this.downloadIndex = new DefaultDownloadIndex(databaseProvider);
        this.downloadRoot = downloadRoot;
        this.upstreamDataSourceFactory = upstreamDataSourceFactory;
        this.executor = executor;
        // Listener calls always go to the main looper here. Media3 calls listeners on the looper
        // of the thread that created the manager, which is the main looper only when it is created
        // there.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // restore() reads the index and schedules restarts synchronously inside the constructor,
        // so isInitialized() is already true when the constructor returns. onInitialized still
        // arrives later through the main handler, so a listener added on the main thread right
        // after construction still receives it. Media3 initializes on its own thread, and
        // isInitialized() starts out false.
        restore();
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public DownloadIndex getDownloadIndex() {
        return downloadIndex;
    }

    /** Downloads queued, running or being removed. */
    public List<Download> getCurrentDownloads() {
        try {
            // This reads the SQLite index on every call and leaves out STATE_STOPPED. Media3
            // returns every download not in a terminal state, stopped ones included, from its
            // in-memory list.
            return downloadIndex.getDownloads(Download.STATE_QUEUED, Download.STATE_DOWNLOADING,
                    Download.STATE_RESTARTING, Download.STATE_REMOVING);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read downloads", e);
            return Collections.emptyList();
        }
    }

    public synchronized boolean isIdle() {
        return tasks.isEmpty();
    }

    public File getDownloadRoot() {
        return downloadRoot;
    }

    /** The folder the download with this id is fetched into. */
    public File getDownloadFolder(String id) {
        return new File(downloadRoot, id.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** The local master playlist of an HLS download. */
    public File getLocalManifestFile(String id) {
        return new File(getDownloadFolder(id), LOCAL_MANIFEST_NAME);
    }

    /**
     * Queues the request. A download of the same id that is queued or running keeps going; a completed or failed
     * one is fetched again with the new request.
     */
    public void addDownload(DownloadRequest request) {
        Download queued;
        synchronized (this) {
            checkNotReleased();
            // Media3 merges a new request into an existing download of the same id, joining their
            // stream keys, and restarts it as needed. Here a queued or running download ignores
            // the new request. Any other download of that id is overwritten, its folder is
            // deleted, and it is fetched from scratch.
            if (tasks.containsKey(request.id)) {
                Log.w(TAG, "Download already in progress: " + request.id);
                return;
            }
            long now = System.currentTimeMillis();
            queued = new Download(request, Download.STATE_QUEUED, now, now, C.LENGTH_UNSET,
                    Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE, 0, 0f);
            try {
                downloadIndex.putDownload(queued);
            } catch (IOException e) {
                Log.e(TAG, "Cannot store download " + request.id, e);
                return;
            }
            deleteRecursively(getDownloadFolder(request.id));
            schedule(request);
        }
        notifyChanged(queued, null);
    }

    /** Removes the download, its files and its index entry. Unknown ids are ignored. */
    public void removeDownload(String id) {
        Download removing;
        boolean removeNow;
        synchronized (this) {
            Download download;
            try {
                download = downloadIndex.getDownload(id);
            } catch (IOException e) {
                Log.e(TAG, "Cannot read download " + id, e);
                return;
            }
            if (download == null || download.state == Download.STATE_REMOVING) {
                return;
            }
            removing = download.withState(Download.STATE_REMOVING, System.currentTimeMillis(), download.failureReason);
            try {
                downloadIndex.putDownload(removing);
            } catch (IOException e) {
                Log.e(TAG, "Cannot update download " + id, e);
            }
            Task task = tasks.get(id);
            if (task != null) {
                task.cancelled = true;
            }
            // a running task removes the files itself once it has stopped writing them
            removeNow = task == null || !task.started;
            if (task != null && task.started) {
                task.removeWhenStopped = true;
            } else if (task != null) {
                tasks.remove(id);
            }
        }
        notifyChanged(removing, null);
        if (removeNow) {
            finishRemoval(removing);
            notifyIdleIfIdle();
        }
    }

    /** Stops the running downloads; they are restarted by the next manager. */
    public synchronized void release() {
        // This returns at once. Running tasks only notice cancelled at their next check between
        // reads or files, and they finish on the executor afterwards, whereas Media3's release
        // blocks until its downloads are persisted. A cancelled task stores no final state, so it
        // stays DOWNLOADING in the index and the next manager's restore() queues it again.
        released = true;
        for (Task task : tasks.values()) {
            task.cancelled = true;
        }
        listeners.clear();
    }

    // ---- internals ----

    private void restore() {
        List<Download> toRestart = new ArrayList<>();
        List<Download> toRemove = new ArrayList<>();
        try {
            for (Download download : downloadIndex.getDownloads()) {
                switch (download.state) {
                    case Download.STATE_QUEUED:
                    case Download.STATE_DOWNLOADING:
                    case Download.STATE_RESTARTING:
                        toRestart.add(download);
                        break;
                    case Download.STATE_REMOVING:
                        toRemove.add(download);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read download index", e);
        }
        for (Download download : toRemove) {
            finishRemoval(download);
        }
        synchronized (this) {
            for (Download download : toRestart) {
                try {
                    downloadIndex.putDownload(download.withState(Download.STATE_QUEUED, System.currentTimeMillis(),
                            Download.FAILURE_REASON_NONE));
                } catch (IOException e) {
                    Log.e(TAG, "Cannot update download " + download.request.id, e);
                }
                schedule(download.request);
            }
        }
        initialized = true;
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onInitialized(this);
            }
        });
    }

    private void schedule(DownloadRequest request) {
        Task task = new Task(request);
        tasks.put(request.id, task);
        // Every task goes straight to the executor, so nothing here limits parallel downloads or
        // waits for requirements. Media3 runs at most maxParallelDownloads at once (3 by default)
        // and, by default, only while a network is available.
        executor.execute(task);
    }

    private void finishRemoval(Download removing) {
        deleteRecursively(getDownloadFolder(removing.request.id));
        try {
            downloadIndex.removeDownload(removing.request.id);
        } catch (IOException e) {
            Log.e(TAG, "Cannot remove download " + removing.request.id, e);
        }
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onDownloadRemoved(this, removing);
            }
        });
    }

    private void notifyChanged(Download download, @Nullable Exception finalException) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onDownloadChanged(this, download, finalException);
            }
        });
    }

    private void notifyIdleIfIdle() {
        if (isIdle()) {
            mainHandler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onIdle(this);
                }
            });
        }
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("DownloadManager released");
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /** Runs one download on the executor. */
    private final class Task implements Runnable {

        final DownloadRequest request;
        volatile boolean cancelled;
        boolean started;
        boolean removeWhenStopped;
        private Download current;
        private long bytes;
        private int done;
        private int total;
        /* total is final once the playlists are read; until then progress stays 0 % */
        private boolean planned;

        Task(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            synchronized (DownloadManager.this) {
                if (cancelled || tasks.get(request.id) != this) {
                    return;
                }
                started = true;
                try {
                    current = downloadIndex.getDownload(request.id);
                } catch (IOException e) {
                    current = null;
                }
                if (current == null) {
                    tasks.remove(request.id);
                    return;
                }
                current = current.withState(Download.STATE_DOWNLOADING, System.currentTimeMillis(),
                        Download.FAILURE_REASON_NONE);
                store(current);
            }
            notifyChanged(current, null);
            Exception failure = null;
            try {
                fetchAll();
            } catch (CancellationException e) {
                // removed or released
            } catch (IOException | RuntimeException e) {
                // Any error ends the download as FAILED at once. Media3 retries a failing download
                // (minRetryCount, 5 by default) before marking it FAILED.
                failure = e;
                Log.e(TAG, "Download failed: " + request.id, e);
            }
            Download finalDownload = null;
            boolean remove;
            synchronized (DownloadManager.this) {
                remove = removeWhenStopped;
                if (!cancelled) {
                    long now = System.currentTimeMillis();
                    if (failure == null) {
                        finalDownload = new Download(request, Download.STATE_COMPLETED, current.startTimeMs, now,
                                bytes, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE, bytes, 100f);
                    } else {
                        finalDownload = new Download(request, Download.STATE_FAILED, current.startTimeMs, now,
                                C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_UNKNOWN, bytes,
                                current.getPercentDownloaded());
                    }
                    store(finalDownload);
                }
                if (tasks.get(request.id) == this) {
                    tasks.remove(request.id);
                }
            }
            if (remove) {
                finishRemoval(current.withState(Download.STATE_REMOVING, System.currentTimeMillis(),
                        current.failureReason));
            } else if (finalDownload != null) {
                notifyChanged(finalDownload, failure);
            }
            notifyIdleIfIdle();
        }

        private void store(Download download) {
            try {
                downloadIndex.putDownload(download);
            } catch (IOException e) {
                Log.e(TAG, "Cannot store download " + download.request.id, e);
            }
        }

        private void progress() {
            synchronized (DownloadManager.this) {
                if (cancelled) {
                    throw new CancellationException();
                }
                float percent = !planned || total == 0 ? 0f : Math.min(100f, done * 100f / total);
                current = current.withProgress(System.currentTimeMillis(), C.LENGTH_UNSET, bytes, percent);
                store(current);
            }
        }

        private void fetchAll() throws IOException {
            File folder = getDownloadFolder(request.id);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            total = 1 + request.extraFiles.size();
            String path = request.uri.getPath() == null ? "" : request.uri.getPath().toLowerCase();
            boolean hls = HLS_MIME_TYPE.equalsIgnoreCase(String.valueOf(request.mimeType)) || path.endsWith(".m3u8");
            if (hls) {
                fetchHls(folder);
            } else {
                planned = true;
                fetchToFile(request.uri.toString(), new File(folder, "media" + extension(request.uri.toString(), "")));
            }
            for (DownloadRequest.ExtraFile extra : request.extraFiles) {
                fetchToFile(extra.uri.toString(), new File(folder, extra.relativePath));
            }
        }

        private void fetchHls(File folder) throws IOException {
            String location = request.uri.toString();
            String text = fetchText(location);
            if (!HlsPlaylists.isPlaylist(text)) {
                throw new IOException("Not an HLS playlist: " + location);
            }
            if (HlsPlaylists.isMediaPlaylist(text)) {
                writeText(new File(folder, LOCAL_MANIFEST_NAME),
                        localMedia(HlsPlaylists.parseMedia(text, location), new File(folder, "v0"), true));
                return;
            }
            HlsPlaylists.Master master = HlsPlaylists.parseMaster(text, location);
            Set<Integer> variants = selected(0, master.variants.size());
            Set<Integer> audios = selected(1, master.audios.size());
            Set<Integer> subtitles = selected(2, master.subtitles.size());
            if (!request.streamKeys.isEmpty()) {
                if (variants.isEmpty()) {
                    for (int i = 0; i < master.variants.size(); i++) {
                        variants.add(i);
                    }
                }
                if (audios.isEmpty()) {
                    // the audio groups the kept variants refer to
                    Set<String> groups = new HashSet<>();
                    for (int i : variants) {
                        String group = master.variants.get(i).attributes.get("AUDIO");
                        if (group != null) {
                            groups.add(group);
                        }
                    }
                    for (int i = 0; i < master.audios.size(); i++) {
                        if (groups.contains(master.audios.get(i).attributes.get("GROUP-ID"))) {
                            audios.add(i);
                        }
                    }
                }
            }
            // fetch the media playlists first, so that progress knows the number of segments
            Map<String, HlsPlaylists.Media> medias = new HashMap<>();
            List<String[]> plan = new ArrayList<>(); // {remote uri, local dir name}
            for (int i : variants) {
                plan.add(new String[]{master.variants.get(i).uri, "v" + i});
            }
            for (int i : audios) {
                if (master.audios.get(i).uri != null) {
                    plan.add(new String[]{master.audios.get(i).uri, "a" + i});
                }
            }
            for (int i : subtitles) {
                if (master.subtitles.get(i).uri != null) {
                    plan.add(new String[]{master.subtitles.get(i).uri, "s" + i});
                }
            }
            total += plan.size();
            for (String[] entry : plan) {
                HlsPlaylists.Media media = HlsPlaylists.parseMedia(fetchText(entry[0]), entry[0]);
                medias.put(entry[1], media);
                total += media.resources.size();
            }
            planned = true;
            Map<String, String> localUris = new HashMap<>();
            for (String[] entry : plan) {
                File dir = new File(folder, entry[1]);
                File playlist = new File(dir, "index.m3u8");
                writeText(playlist, localMedia(medias.get(entry[1]), dir, false));
                localUris.put(entry[0], Uri.fromFile(playlist).toString());
            }
            // the local master: kept variants and renditions only, pointing at the local playlists
            List<String> lines = new ArrayList<>(master.lines);
            Set<Integer> dropped = new HashSet<>();
            for (int i = 0; i < master.variants.size(); i++) {
                HlsPlaylists.Variant variant = master.variants.get(i);
                if (!variants.contains(i)) {
                    for (int l = variant.tagLine; l <= variant.uriLine; l++) {
                        dropped.add(l);
                    }
                } else {
                    String tag = lines.get(variant.tagLine);
                    if (subtitles.isEmpty()) {
                        tag = HlsPlaylists.removeAttribute(tag, "SUBTITLES");
                    }
                    lines.set(variant.tagLine, tag);
                    lines.set(variant.uriLine, localUris.get(variant.uri));
                }
            }
            rewriteRenditions(master.audios, audios, lines, dropped, localUris);
            rewriteRenditions(master.subtitles, subtitles, lines, dropped, localUris);
            StringBuilder out = new StringBuilder();
            for (int l = 0; l < lines.size(); l++) {
                String line = lines.get(l);
                if (dropped.contains(l) || line.trim().startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                    continue;
                }
                out.append(line).append('\n');
            }
            writeText(new File(folder, LOCAL_MANIFEST_NAME), out.toString());
        }

        private void rewriteRenditions(List<HlsPlaylists.Rendition> renditions, Set<Integer> kept, List<String> lines,
                                       Set<Integer> dropped, Map<String, String> localUris) {
            for (int i = 0; i < renditions.size(); i++) {
                HlsPlaylists.Rendition rendition = renditions.get(i);
                if (!kept.contains(i)) {
                    dropped.add(rendition.tagLine);
                } else if (rendition.uri != null) {
                    lines.set(rendition.tagLine,
                            HlsPlaylists.replaceUri(lines.get(rendition.tagLine), true, localUris.get(rendition.uri)));
                }
            }
        }

        /** Fetches the media playlist's resources into dir and returns the playlist pointing at them. */
        private String localMedia(HlsPlaylists.Media media, File dir, boolean countResources) throws IOException {
            if (countResources) {
                total += media.resources.size();
                planned = true;
            }
            List<String> lines = new ArrayList<>(media.lines);
            Map<String, String> fetched = new HashMap<>();
            int n = 0;
            for (HlsPlaylists.Resource resource : media.resources) {
                String local = fetched.get(resource.uri);
                if (local == null) {
                    File file = new File(dir, String.format("%05d", n++) + extension(resource.uri, ".bin"));
                    fetchToFile(resource.uri, file);
                    local = Uri.fromFile(file).toString();
                    fetched.put(resource.uri, local);
                } else {
                    done++;
                    progress();
                }
                lines.set(resource.line, HlsPlaylists.replaceUri(lines.get(resource.line), resource.inAttribute, local));
            }
            StringBuilder out = new StringBuilder();
            for (String line : lines) {
                out.append(line).append('\n');
            }
            return out.toString();
        }

        private Set<Integer> selected(int group, int count) {
            Set<Integer> result = new HashSet<>();
            if (request.streamKeys.isEmpty()) {
                for (int i = 0; i < count; i++) {
                    result.add(i);
                }
                return result;
            }
            for (StreamKey key : request.streamKeys) {
                if (key.groupIndex == group && key.streamIndex >= 0 && key.streamIndex < count) {
                    result.add(key.streamIndex);
                }
            }
            return result;
        }

        private String fetchText(String uri) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fetch(uri, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        private void fetchToFile(String uri, File file) throws IOException {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                fetch(uri, out);
            }
        }

        private void fetch(String uri, OutputStream out) throws IOException {
            if (cancelled) {
                throw new CancellationException();
            }
            DataSource source = upstreamDataSourceFactory.createDataSource();
            byte[] buffer = new byte[16 * 1024];
            try {
                source.open(new DataSpec(Uri.parse(uri)));
                int read;
                while ((read = source.read(buffer, 0, buffer.length)) != -1) {
                    if (cancelled) {
                        throw new CancellationException();
                    }
                    out.write(buffer, 0, read);
                    bytes += read;
                }
            } finally {
                source.close();
            }
            done++;
            progress();
        }

        private void writeText(File file, String text) throws IOException {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** ".ts", ".m4s"... from the last path segment of uri, or fallback. */
    private static String extension(String uri, String fallback) {
        String last = Uri.parse(uri).getLastPathSegment();
        if (last == null) {
            return fallback;
        }
        int dot = last.lastIndexOf('.');
        if (dot < 0 || last.length() - dot > 6) {
            return fallback;
        }
        return last.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
    }
}
