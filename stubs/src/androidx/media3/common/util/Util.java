/* Stand-in for androidx.media3.common.util.Util (stubs/): the platform SDK level. */
package androidx.media3.common.util;

import android.os.Build;

public final class Util {
    private Util() {}

    public static final int SDK_INT = Build.VERSION.SDK_INT;
}
