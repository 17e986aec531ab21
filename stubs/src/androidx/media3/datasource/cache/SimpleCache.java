/* Stand-in for androidx.media3.datasource.cache.SimpleCache (stubs/): keeps each cached resource as a real file in
 * its folder (<sha1 of key>.data) with its key beside it (<sha1>.key). The DatabaseProvider is accepted but the
 * folder itself is the index. */
package androidx.media3.datasource.cache;

import androidx.annotation.Nullable;
import androidx.media3.database.DatabaseProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class SimpleCache implements Cache {

    private static final String DATA_SUFFIX = ".data";
    private static final String KEY_SUFFIX = ".key";
    private static final String TEMP_SUFFIX = ".tmp";

    private final File cacheDir;
    private final CacheEvictor evictor;
    private final AtomicInteger tempCounter = new AtomicInteger();
    private boolean released;

    /**
     * No folder lock is taken, so two instances can share one folder; media3's SimpleCache throws
     * IllegalStateException when another instance already uses the folder.
     */
    public SimpleCache(File cacheDir, CacheEvictor evictor, @Nullable DatabaseProvider databaseProvider) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();
        // leftovers of writes that never finished
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(TEMP_SUFFIX)) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }

    @Nullable
    @Override
    public synchronized File getCachedFile(String key) {
        checkNotReleased();
        File f = dataFile(key);
        return f.isFile() ? f : null;
    }

    @Override
    public synchronized File startFile(String key) throws IOException {
        checkNotReleased();
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot create cache folder " + cacheDir);
        }
        return new File(cacheDir, hash(key) + "." + tempCounter.incrementAndGet() + TEMP_SUFFIX);
    }

    @Override
    public void commitFile(String key, File file) throws IOException {
        long length;
        synchronized (this) {
            checkNotReleased();
            File target = dataFile(key);
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!file.renameTo(target)) {
                throw new IOException("Cannot commit " + file + " to " + target);
            }
            try (FileOutputStream out = new FileOutputStream(new File(cacheDir, hash(key) + KEY_SUFFIX))) {
                out.write(key.getBytes(StandardCharsets.UTF_8));
            }
            length = target.length();
        }
        evictor.onResourceCommitted(this, key, length);
    }

    /**
     * There is no released check here or in getCacheSpace; media3 fails both once the cache is
     * released.
     */
    @Override
    public synchronized Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return keys;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(KEY_SUFFIX)
                    && new File(cacheDir, name.substring(0, name.length() - KEY_SUFFIX.length()) + DATA_SUFFIX).isFile()) {
                try {
                    keys.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // unreadable key: skip it
                }
            }
        }
        return keys;
    }

    @Override
    public synchronized long getCacheSpace() {
        long total = 0;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(DATA_SUFFIX)) {
                    total += f.length();
                }
            }
        }
        return total;
    }

    /**
     * The evictor is not told of the removal; media3 reports each removed span to it.
     */
    @Override
    public synchronized void removeResource(String key) {
        //noinspection ResultOfMethodCallIgnored
        dataFile(key).delete();
        //noinspection ResultOfMethodCallIgnored
        new File(cacheDir, hash(key) + KEY_SUFFIX).delete();
    }

    /**
     * Only a flag is set; media3's release also stores its index and unlocks the folder.
     */
    @Override
    public synchronized void release() {
        released = true;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("Cache released");
        }
    }

    private File dataFile(String key) {
        return new File(cacheDir, hash(key) + DATA_SUFFIX);
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
