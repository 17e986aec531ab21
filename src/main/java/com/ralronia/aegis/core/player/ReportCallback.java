/*
 * Receives a report's result code, comment and error details, or its dismissal.
 */
package com.ralronia.aegis.core.player;

import java.util.List;

public interface ReportCallback {
    void onResult(int resultCode, String comment, List errorDetails);

    void onDismissed();
}
