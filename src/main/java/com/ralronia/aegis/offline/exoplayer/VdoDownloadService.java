/*
 * Runs the media3 download service, using the shared DownloadManager and notification helper from
 * DownloadComponents. While downloads run, the service asks getForegroundNotification for a
 * progress notification, built by converting each Download to a DownloadStatus. A listener
 * registered on the manager posts a separate completed or failed notification whenever a download
 * reaches one of those end states.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

public class VdoDownloadService extends DownloadService {
    public VdoDownloadService() {
        // The foreground check runs once, when the service object is constructed. In the
        // foreground the service uses notification id 1; otherwise it passes
        // FOREGROUND_NOTIFICATION_ID_NONE, so no foreground notification is shown. The channel
        // description resource is given as 0, meaning none.
        super(
                isAppInForeground() ? 1 : FOREGROUND_NOTIFICATION_ID_NONE,
                DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "download_channel",
                R.string.exo_download_notification_channel_name,
                0);
    }

    /* Whether this process currently runs with foreground importance */
    private static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object with the calling process's state, including its
        // importance.
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // The PlatformScheduler uses job id 1, and below API 21 no scheduler is returned.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager manager = DownloadComponents.getDownloadManager(this);
        VdoDownloadNotificationHelper notificationHelper = DownloadComponents.getDownloadNotificationHelper(this);
        // Each call registers a new listener. Its ids start at 2, which keeps end-state
        // notifications clear of foreground id 1.
        manager.addListener(new DownloadListener(this, notificationHelper, 2));
        return manager;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        List<DownloadStatus> downloadStatuses = new ArrayList<>();
        for (Download download : downloads) {
            downloadStatuses.add(DownloadStatus.getDownloadStatus(download));
        }
        return DownloadComponents.getDownloadNotificationHelper(this).buildProgressNotification(this, downloadStatuses);
    }

    private static final class DownloadListener implements DownloadManager.Listener {

        private final Context appContext;
        private final VdoDownloadNotificationHelper notificationHelper;

        /**
         * Incremented after each posted notification, so every completed or failed download gets
         * its own notification instead of replacing the previous one.
         */
        private int notificationId;

        public DownloadListener(
                Context context,
                VdoDownloadNotificationHelper notificationHelper,
                int notificationIdOffset) {
            appContext = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.notificationId = notificationIdOffset;
        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
            Notification notification;
            switch (download.state) {
                case Download.STATE_COMPLETED:
                    notification = notificationHelper.buildDownloadCompletedNotification(appContext, downloadStatus);
                    break;
                case Download.STATE_FAILED:
                    notification = notificationHelper.buildDownloadFailedNotification(appContext, downloadStatus);
                    break;
                default:
                    // Other states post nothing and leave the id counter unchanged.
                    return;
            }
            NotificationUtil.setNotification(appContext, notificationId++, notification);
        }
    }
}
