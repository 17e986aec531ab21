/* Stand-in for androidx.core.content.res.ResourcesCompat (stubs/): drawable lookup through the
 * framework Resources with the given theme. */
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    /** The drawable {@code id}; throws Resources.NotFoundException when it does not exist. */
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme)
            throws Resources.NotFoundException {
        return res.getDrawable(id, theme);
    }
}
