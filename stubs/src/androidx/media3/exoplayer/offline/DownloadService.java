/* Stand-in for androidx.media3.exoplayer.offline.DownloadService (stubs/): an android.app.Service that hands the
 * requests it is started with (sendAddDownload / sendRemoveDownload) to its DownloadManager, shows the foreground
 * notification of getForegroundNotification while downloads run (refreshed every update interval), and stops
 * itself once the manager is idle. getDownloadManager() is called once per service class and process, as its
 * managers are shared. No download requirements (network type, charging) exist here, so the Scheduler is only
 * told to cancel whatever it had scheduled. (A manager belongs to one application: under a new application object,
 * as in a new test, getDownloadManager() is called again.) */
package androidx.media3.exoplayer.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DownloadService extends Service {

    public static final String ACTION_INIT = "androidx.media3.exoplayer.downloadService.action.INIT";
    public static final String ACTION_ADD_DOWNLOAD = "androidx.media3.exoplayer.downloadService.action.ADD_DOWNLOAD";
    public static final String ACTION_REMOVE_DOWNLOAD =
            "androidx.media3.exoplayer.downloadService.action.REMOVE_DOWNLOAD";
    public static final String KEY_DOWNLOAD_REQUEST = "download_request";
    public static final String KEY_CONTENT_ID = "content_id";
    public static final String KEY_FOREGROUND = "foreground";

    public static final int FOREGROUND_NOTIFICATION_ID_NONE = 0;
    public static final long DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL = 1000;

    /* one manager per service class and process (and application) */
    private static final Map<Class<? extends DownloadService>, DownloadManager> MANAGERS = new HashMap<>();
    private static final Map<Class<? extends DownloadService>, Context> MANAGER_APPS = new HashMap<>();

    private final int foregroundNotificationId;
    private final long foregroundNotificationUpdateInterval;
    @Nullable
    private final String channelId;
    private final int channelNameResourceId;
    private final int channelDescriptionResourceId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable notificationUpdater = this::updateForegroundNotification;
    @Nullable
    private DownloadManager downloadManager;
    private boolean foregroundShown;
    private int lastStartId;
    private final DownloadManager.Listener managerListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager manager, Download download, @Nullable Exception finalException) {
            updateForegroundNotification();
        }

        @Override
        public void onDownloadRemoved(DownloadManager manager, Download download) {
            updateForegroundNotification();
        }

        @Override
        public void onIdle(DownloadManager manager) {
            stopWhenIdle();
        }
    };

    protected DownloadService(int foregroundNotificationId, long foregroundNotificationUpdateInterval,
                              @Nullable String channelId, int channelNameResourceId,
                              int channelDescriptionResourceId) {
        this.foregroundNotificationId = foregroundNotificationId;
        this.foregroundNotificationUpdateInterval = foregroundNotificationUpdateInterval;
        this.channelId = channelId;
        this.channelNameResourceId = channelNameResourceId;
        this.channelDescriptionResourceId = channelDescriptionResourceId;
    }

    /** The Intent that makes the service add the request to its manager. */
    public static Intent buildAddDownloadIntent(Context context, Class<? extends DownloadService> clazz,
                                                DownloadRequest downloadRequest, boolean foreground) {
        return new Intent(context, clazz).setAction(ACTION_ADD_DOWNLOAD)
                .putExtra(KEY_DOWNLOAD_REQUEST, downloadRequest)
                .putExtra(KEY_FOREGROUND, foreground);
    }

    public static Intent buildRemoveDownloadIntent(Context context, Class<? extends DownloadService> clazz,
                                                   String id, boolean foreground) {
        return new Intent(context, clazz).setAction(ACTION_REMOVE_DOWNLOAD)
                .putExtra(KEY_CONTENT_ID, id)
                .putExtra(KEY_FOREGROUND, foreground);
    }

    public static void sendAddDownload(Context context, Class<? extends DownloadService> clazz,
                                       DownloadRequest downloadRequest, boolean foreground) {
        start(context, buildAddDownloadIntent(context, clazz, downloadRequest, foreground), foreground);
    }

    public static void sendRemoveDownload(Context context, Class<? extends DownloadService> clazz, String id,
                                          boolean foreground) {
        start(context, buildRemoveDownloadIntent(context, clazz, id, foreground), foreground);
    }

    private static void start(Context context, Intent intent, boolean foreground) {
        if (foreground && Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (channelId != null && Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A zero name resource gives the channel its id as name here, while the library reads
            // the name with getString and has no such fallback.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelNameResourceId == 0 ? channelId : getString(channelNameResourceId),
                    NotificationManager.IMPORTANCE_LOW);
            if (channelDescriptionResourceId != 0) {
                channel.setDescription(getString(channelDescriptionResourceId));
            }
            notificationManager.createNotificationChannel(channel);
        }
        synchronized (MANAGERS) {
            downloadManager = MANAGERS.get(getClass());
            // The library keys its shared managers by service class alone, but this stub also
            // builds a new manager when the application context has changed.
            if (downloadManager == null || MANAGER_APPS.get(getClass()) != getApplicationContext()) {
                downloadManager = getDownloadManager();
                MANAGERS.put(getClass(), downloadManager);
                MANAGER_APPS.put(getClass(), getApplicationContext());
            }
        }
        downloadManager.addListener(managerListener);
        Scheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.cancel();
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent == null ? ACTION_INIT : intent.getAction();
        // Only the add and remove actions do anything here. The library also handles restart,
        // pause, resume, stop-reason and requirements actions, and it reads a stop reason with
        // each added request.
        if (ACTION_ADD_DOWNLOAD.equals(action)) {
            DownloadRequest request = intent.getParcelableExtra(KEY_DOWNLOAD_REQUEST);
            if (request != null) {
                downloadManager.addDownload(request);
            }
        } else if (ACTION_REMOVE_DOWNLOAD.equals(action)) {
            String id = intent.getStringExtra(KEY_CONTENT_ID);
            if (id != null) {
                downloadManager.removeDownload(id);
            }
        }
        updateForegroundNotification();
        if (downloadManager.isIdle()) {
            stopWhenIdle();
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, while the library's onBind throws UnsupportedOperationException.
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(notificationUpdater);
        if (downloadManager != null) {
            downloadManager.removeListener(managerListener);
        }
        super.onDestroy();
    }

    /** The manager the service runs; called once per service class in a process. */
    protected abstract DownloadManager getDownloadManager();

    /** Restarts the service when download requirements are met later; may be null. */
    @Nullable
    protected abstract Scheduler getScheduler();

    /** The notification shown while the given downloads are current. */
    protected abstract Notification getForegroundNotification(List<Download> downloads, int notMetRequirements);

    private void updateForegroundNotification() {
        handler.removeCallbacks(notificationUpdater);
        if (foregroundNotificationId == FOREGROUND_NOTIFICATION_ID_NONE || downloadManager == null) {
            return;
        }
        List<Download> downloads = downloadManager.getCurrentDownloads();
        // With no current downloads this returns before startForeground, even when the service was
        // started through startForegroundService. The library builds the notification from the
        // empty list and shows it.
        if (downloads.isEmpty()) {
            return;
        }
        Notification notification = getForegroundNotification(downloads, 0);
        if (foregroundShown) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(foregroundNotificationId, notification);
        } else {
            startForeground(foregroundNotificationId, notification);
            foregroundShown = true;
        }
        handler.postDelayed(notificationUpdater, foregroundNotificationUpdateInterval);
    }

    private void stopWhenIdle() {
        handler.removeCallbacks(notificationUpdater);
        if (foregroundShown) {
            stopForeground(true);
            foregroundShown = false;
        }
        stopSelf(lastStartId);
    }
}
