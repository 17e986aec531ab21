/* Stand-in for com.google.android.gms.common.ConnectionResult (stubs/): result codes of GoogleApiAvailability. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    /** Play services are not installed on this device (the only answer the stand-in gives). */
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
