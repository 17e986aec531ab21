/* Stand-in for com.google.android.gms.common.GoogleApiAvailability (stubs/): Google Play services do not exist here,
 * so every check answers ConnectionResult.SERVICE_MISSING. No setting changes that. */
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
