/* Stand-in for com.google.android.gms.cast.CastDevice (stubs/): no Cast device exists here; a test makes one by name
 * and hands it to SessionManager.startSession (the test hook, see framework/SessionManager). */
package com.google.android.gms.cast;

public final class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return "CastDevice(" + friendlyName + ")";
    }
}
