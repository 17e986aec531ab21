/*
 * Builds the notifications shown for offline downloads: one ongoing progress notification
 * summarising a list of DownloadStatus values, and one-off completed or failed notifications for a
 * single download. Every public builder ends in buildNotification, which writes its settings onto
 * the one NotificationCompat.Builder held by the instance and builds from it. Because that builder
 * is reused, each call overwrites the icon, title, intent, style, progress, ongoing and showWhen
 * values, so none of those carry over from an earlier notification.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.List;

/**
 * Helper class to show download notifications
 */
public class VdoDownloadNotificationHelper {

    /**
     * Resource id 0 is never a valid Android resource, so it marks "no title" and
     * buildNotification sets a null title instead of looking one up.
     */
    private static final int NULL_STRING_ID = 0;

    private final NotificationCompat.Builder notificationBuilder;

    public VdoDownloadNotificationHelper(Context context, String channelId) {
        // The application context keeps this long-lived builder from holding an activity or
        // service context.
        notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
    }

    public Notification buildDownloadCompletedNotification(Context context, DownloadStatus downloadStatus) {
        return buildEndStateNotification(context, R.drawable.vdo_ic_download_done, null, downloadStatus.displayTitle, R.string.exo_download_completed);
    }
    public Notification buildDownloadFailedNotification(Context context, DownloadStatus downloadStatus) {
        return buildEndStateNotification(context, R.drawable.vdo_ic_download_done, null, downloadStatus.displayTitle, R.string.exo_download_failed);
    }

    @SuppressWarnings("SameParameterValue")
    protected Notification buildEndStateNotification(Context context, int iconResId, PendingIntent pendingIntent, String message, int resId) {
        // A max and current progress of 0 on a determinate bar removes the progress bar, and the
        // notification is dismissable and shows its timestamp.
        return buildNotification(context, iconResId, pendingIntent, message, resId, 0, 0, false, false, true);
    }

    protected Notification buildNotification(
            Context context,
            int smallIconResId,
            PendingIntent contentIntent,
            String message,
            int titleResId,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {
        notificationBuilder.setSmallIcon(smallIconResId);
        notificationBuilder.setContentTitle(titleResId == NULL_STRING_ID ? null : context.getResources().getString(titleResId));
        notificationBuilder.setContentIntent(contentIntent);
        // A null message clears any BigTextStyle left from a previous build.
        notificationBuilder.setStyle(message != null ? new NotificationCompat.BigTextStyle().bigText(message) : null);
        notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        notificationBuilder.setOngoing(ongoing);
        notificationBuilder.setShowWhen(showWhen);
        return notificationBuilder.build();
    }

    public Notification buildProgressNotification(Context context, List<DownloadStatus> downloadStatuses) {
        int titleStringId;
        int requiredCount = 0;
        int removingCount = 0;
        float totalProgress = 0;
        boolean anyDownloadStartedDownloading = false;
        boolean noProgressPercent = true;
        for (int i = 0; i < downloadStatuses.size(); i++) {
            DownloadStatus downloadInfo = downloadStatuses.get(i);
            // status 7 is removal; statuses 8 and 3 count towards the overall progress
            switch (downloadInfo.status) {
                case 7:
                    removingCount++;
                    break;
                case 8:
                case 3:
                    requiredCount++;
                    if (downloadInfo.downloadPercent != DownloadStatus.PERCENTAGE_UNSET) {
                        totalProgress += downloadInfo.downloadPercent;
                        noProgressPercent = false;
                    }
                    anyDownloadStartedDownloading |= (downloadInfo.bytesDownloaded > 0);
                    break;
            }
        }
        int maxProgress = 100;
        int currentProgress = 0;
        boolean indeterminateProgress = true;

        if (requiredCount > 0) {
            titleStringId = R.string.exo_download_downloading;
            // The average is taken over every counted download, and those without a percentage add
            // 0: downloads at 40% and 60% give 100 / 2 = 50, while 40% plus one unset give 40 / 2
            // = 20.
            currentProgress = (int) (totalProgress / requiredCount);
            // The bar is indeterminate only when no counted download reports a percentage but at
            // least one has received bytes. When nothing is downloading, the initial value of true
            // is kept.
            indeterminateProgress = noProgressPercent && anyDownloadStartedDownloading;
        } else if (removingCount > 0) {
            titleStringId = R.string.exo_download_removing;
        } else {
            titleStringId = NULL_STRING_ID;
        }

        // The body text is the first entry's title whatever its status, and an empty list gives no
        // body.
        String message = downloadStatuses.size() > 0 ? downloadStatuses.get(0).displayTitle : null;

        // Progress notifications are ongoing and hide their timestamp, unlike the end-state ones.
        return buildNotification(context, R.drawable.vdo_ic_download, null, message, titleStringId, maxProgress, currentProgress, indeterminateProgress, true, false);
    }
}
