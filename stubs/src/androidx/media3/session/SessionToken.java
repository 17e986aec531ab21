/* Stand-in for androidx.media3.session.SessionToken (stubs/): names the session service a controller connects to. */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final ComponentName componentName;

    public SessionToken(Context context, ComponentName serviceComponent) {
        // The context is ignored here; media3 resolves the service through it.
        this.componentName = serviceComponent;
    }

    public String getPackageName() {
        return componentName.getPackageName();
    }

    public String getServiceName() {
        return componentName.getClassName();
    }
}
