/*
 * Stand-in for androidx.media3.session.MediaLibraryService (stubs/): a Service holding a MediaLibrarySession.
 * Controllers of the same process bind to it (Context.bindService) and get the session's player; live services
 * are kept in a registry by class name, so a controller also finds one that was started another way.
 */
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MediaLibraryService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService";

    private static final Map<String, MediaLibraryService> liveServices = new HashMap<>();
    private static final Map<String, List<Runnable>> waitingControllers = new HashMap<>();

    private boolean sessionBuilt;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (MediaLibraryService.class) {
            liveServices.put(getClass().getName(), this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (MediaLibraryService.class) {
            if (liveServices.get(getClass().getName()) == this) liveServices.remove(getClass().getName());
        }
        super.onDestroy();
    }

    /**
     * Any intent, whatever its action, gets a LocalBinder here. Media3 binds only for the session
     * service actions.
     */
    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        return new LocalBinder();
    }

    @Nullable
    public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /** Runs {@code action} on the main looper once a service of that class exists and has built its session. */
    static void whenSessionAvailable(String serviceClassName, Runnable action) {
        synchronized (MediaLibraryService.class) {
            MediaLibraryService service = liveServices.get(serviceClassName);
            if (service == null || !service.sessionBuilt) {
                List<Runnable> waiting = waitingControllers.get(serviceClassName);
                if (waiting == null) waitingControllers.put(serviceClassName, waiting = new ArrayList<>());
                waiting.add(action);
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(action);
    }

    @Nullable
    static synchronized MediaLibraryService getLiveService(String serviceClassName) {
        return liveServices.get(serviceClassName);
    }

    private void onSessionBuilt() {
        List<Runnable> waiting;
        synchronized (MediaLibraryService.class) {
            sessionBuilt = true;
            waiting = waitingControllers.remove(getClass().getName());
        }
        if (waiting != null) {
            Handler main = new Handler(Looper.getMainLooper());
            for (Runnable action : waiting) main.post(action);
        }
    }

    final class LocalBinder extends Binder {
        MediaLibraryService getService() {
            return MediaLibraryService.this;
        }
    }

    public static final class MediaLibrarySession extends MediaSession {

        MediaLibrarySession(Player player, Callback callback) {
            super(player, callback);
        }

        public interface Callback extends MediaSession.Callback {}

        public static final class Builder {
            private final MediaLibraryService service;
            private final Player player;
            private final Callback callback;

            public Builder(MediaLibraryService service, Player player, Callback callback) {
                this.service = service;
                this.player = player;
                this.callback = callback;
            }

            /**
             * This stub only builds the session and wakes waiting controllers. Media3's builder
             * also refuses a second session with an ID already in use in the process, throwing
             * IllegalStateException; there is no ID here.
             */
            public MediaLibrarySession build() {
                MediaLibrarySession session = new MediaLibrarySession(player, callback);
                service.onSessionBuilt();
                return session;
            }
        }
    }
}
