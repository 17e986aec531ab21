/* Stand-in for com.google.android.gms.cast.framework.CastContext (stubs/): no Cast device exists here. The shared
 * context only holds the SessionManager, which has no current session until a test starts one with
 * SessionManager.startSession(CastDevice, MediaInfo) (the test hook). resetForTest() drops the shared instance. */
package com.google.android.gms.cast.framework;

public final class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    /** The process-wide context (created on first use; never null here). */
    public static synchronized CastContext getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    /** Test hook: forget the shared context (and so any session), e.g. between tests in one JVM. */
    public static synchronized void resetForTest() {
        sharedInstance = null;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
