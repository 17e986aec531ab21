/* Stand-in for androidx.core.app.ActivityCompat (stubs/): permission check through the
 * framework Context of this process. */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    protected ActivityCompat() {
    }

    /**
     * Whether this process holds {@code permission}: PackageManager.PERMISSION_GRANTED or
     * PackageManager.PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
