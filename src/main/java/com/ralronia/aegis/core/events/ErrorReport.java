package com.ralronia.aegis.core.events;

import androidx.annotation.NonNull;

/**
 * An error the player reports: the SDK error code, its message and what caused it.
 */
public class ErrorReport {

    public final int errorCode;

    public final String message;

    public final ErrorInfo info;

    public ErrorReport(int errorCode, String message, ErrorInfo info) {
        this.errorCode = errorCode;
        this.message = message;
        this.info = info;
    }

    @NonNull
    @Override
    public String toString() {
        return "ErrorReport[" + errorCode + ", " + message + ", " + info + "]";
    }
}
