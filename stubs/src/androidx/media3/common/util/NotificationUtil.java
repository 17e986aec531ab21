/* Stand-in for androidx.media3.common.util.NotificationUtil (stubs/): posts or cancels a notification. */
package androidx.media3.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.Nullable;

public final class NotificationUtil {
    private NotificationUtil() {}

    /** Shows {@code notification} under {@code id}, or cancels that id when it is null. */
    public static void setNotification(Context context, int id, @Nullable Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null) {
            manager.notify(id, notification);
        } else {
            manager.cancel(id);
        }
    }
}
