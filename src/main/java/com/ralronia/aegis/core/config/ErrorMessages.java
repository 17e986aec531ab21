/*
 * Turns an error code into a message for the user. The loaded error dictionary's message comes
 * first. When there is no dictionary, no entry for the code, or only an empty message, a fixed
 * English text chosen by the code's numeric range is used instead.
 */
package com.ralronia.aegis.core.config;

import com.ralronia.aegis.core.data.ErrorMessageProvider;
import com.ralronia.aegis.media.ErrorCodes;

/**
 * The SDK's message for an error code (see {@link ErrorCodes}).
 */
public final class ErrorMessages {

    /**
     * Only static lookups; no instance is ever made.
     */
    private ErrorMessages() {
    }

    /**
     * @return the message of the loaded error dictionary (see {@link ErrorMessageProvider}) when it
     * has {@code code}, else a plain English message for the code's family; never null
     */
    public static String getMessage(int code) {
        // Null when no dictionary has been created, so the lookup falls straight through to the
        // built-in texts.
        ErrorMessageProvider provider = ErrorMessageProvider.getInstance();
        if (provider != null) {
            // A missing entry, or a value that is not an ErrorInfo, fails the instanceof test and
            // leads to the default text.
            Object info = provider.getErrorMap().get(code);
            if (info instanceof ErrorInfo) {
                String message = ((ErrorInfo) info).getErrorMessage();
                // An empty dictionary message counts as no message, so the caller never gets a
                // blank string.
                if (message != null && !message.isEmpty()) {
                    return message;
                }
            }
        }
        return getDefaultMessage(code);
    }

    /**
     * Branches are tested top to bottom and the first match wins, so exact codes and narrower
     * ranges must come before the ranges that contain them.
     */
    private static String getDefaultMessage(int code) {
        if (code == ErrorCodes.SUCCESS) {
            return "Success";
        } else if (code == ErrorCodes.ADB_DEBUGGING_ENABLED) {
            return "USB debugging is enabled on this device";
        } else if (code >= 1200 && code < 1220) {
            return "An error occurred in the player";
        } else if (code >= 1220 && code < 1250) {
            return "This media cannot be played on this device";
        } else if (code >= 1250 && code < 1300) {
            // Splits the 1250–1299 range: 1250–1269 gives the secure-playback text, and 1270–1299
            // the integrity text.
            return code >= 1270 ? "Device integrity could not be verified" : "Secure playback is not supported on this device";
        } else if (code >= 1300 && code < 1400) {
            return "Device integrity check failed";
        } else if (code >= 2000 && code < 3000) {
            return "Playback failed";
        } else if (code >= 3100 && code < 3200) {
            return "Media information is not in the expected format";
        } else if (code >= 4000 && code < 4100) {
            return "Invalid token or playback info";
        } else if (code == ErrorCodes.OFFLINE_MEDIA_NOT_FOUND) {
            return "Downloaded media not found";
        } else if (code >= 4100 && code < 4200) {
            return "Invalid video parameters";
        } else if (code >= 5110 && code < 5120) {
            return "Network error";
        } else if (code >= 5120 && code < 5130) {
            return "Error fetching media information";
        } else if (code >= 5130 && code < 5140) {
            return "Error fetching the media manifest";
        } else if (code >= 5150 && code < 5160) {
            return "Error fetching the media license";
        } else if (code >= 5160 && code < 5170) {
            return "Media file not found";
        } else if (code == ErrorCodes.DRM_KEYS_EXPIRED) {
            return "Downloaded media has expired";
        } else if (code >= 6150 && code < 6200) {
            return "DRM error";
        } else if (code >= 6120 && code < 6150) {
            return "Error decoding media";
        } else if (code >= 6100 && code < 6200) {
            return "An internal error occurred";
        }
        // The fallback for every code outside the ranges above, for example 3050, 5145 or anything
        // from 6200 up.
        return "An error occurred";
    }
}
