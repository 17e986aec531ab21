/* Stand-in for com.google.android.gms.cast.framework.OptionsProvider (stubs/): the app's source of CastOptions. */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
