package com.ralronia.aegis.core.model;

/**
 * Mutable record of one crash: its time, SDK version, stack trace and extra data, all held as
 * plain strings with no format checked, and whether it was handled.
 */
public class SessionInfo {
    private String crashTime;

    private String sdkVersion;

    private String stackTrace;

    private String crashData;

    /**
     * False until setHandled is called.
     */
    private boolean handled;

    public String getCrashData() {
        return crashData;
    }

    public void setCrashData(String crashData) {
        this.crashData = crashData;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(String crashTime) {
        this.crashTime = crashTime;
    }

    public boolean isHandled() {
        return handled;
    }
}
