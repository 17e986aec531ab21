package com.ralronia.aegis.core.download;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

import com.ralronia.aegis.core.events.PlayerSettings;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download machinery shared by the app process: one download manager (and its notification
 * helper) per application, and the folder downloads are stored in.
 */
public final class DownloadComponents {

    private static final String TAG = "DownloadComponents";
    private static final String DOWNLOAD_LOCATION_KEY = "VDO_DOWNLOAD_LOCATION";
    private static final String DEFAULT_DOWNLOAD_FOLDER = "vdo_downloads";
    private static final String NOTIFICATION_CHANNEL_ID = "download_channel";
    private static final String USER_AGENT = "Aegis/1.28.9";

    private static Context appContext;
    private static DownloadManagerWrapper downloadManager;
    private static VdoDownloadNotificationHelper notificationHelper;

    private DownloadComponents() {
    }

    /**
     * The download manager of the application; downloads run one at a time on its own thread.
     */
    public static synchronized DownloadManagerWrapper getDownloadManager(Context context) {
        bindTo(context);
        if (downloadManager == null) {
            File root = getDownloadRoot(appContext);
            if (!root.isDirectory() && !root.mkdirs()) {
                Logger.error(TAG, "cannot create download folder " + root);
            }
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "VdoDownloads");
                thread.setDaemon(true);
                return thread;
            });
            downloadManager = new DownloadManagerWrapper(
                    appContext,
                    new StandaloneDatabaseProvider(appContext),
                    root,
                    new DefaultDataSource.Factory(appContext,
                            new DefaultHttpDataSource.Factory().setUserAgent(USER_AGENT)),
                    executor);
        }
        return downloadManager;
    }

    public static synchronized VdoDownloadNotificationHelper getDownloadNotificationHelper(Context context) {
        bindTo(context);
        if (notificationHelper == null) {
            notificationHelper = new VdoDownloadNotificationHelper(appContext, NOTIFICATION_CHANNEL_ID);
        }
        return notificationHelper;
    }

    /**
     * Folder downloads (and preloaded posters) are stored in: the VDO_DOWNLOAD_LOCATION setting
     * ({@code VdoPlayerSetting.Builder.setDownloadLocation}) when set, else a folder in the app's
     * external (or internal) files.
     */
    public static File getDownloadRoot(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PlayerSettings.VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String location = prefs.getString(DOWNLOAD_LOCATION_KEY, null);
        if (!Logger.isEmpty(location)) {
            return new File(location);
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, DEFAULT_DOWNLOAD_FOLDER);
    }

    // The components belong to one application: another one (a new process, or a new test
    // application) gets new components.
    private static void bindTo(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != appContext) {
            if (downloadManager != null) {
                downloadManager.release();
            }
            downloadManager = null;
            notificationHelper = null;
            appContext = app;
        }
    }
}
