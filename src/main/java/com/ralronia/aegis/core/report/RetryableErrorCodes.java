package com.ralronia.aegis.core.report;

import com.ralronia.aegis.media.ErrorCodes;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Holds the error codes that count as retryable. Use INSTANCE, since the constructor is private.
 */
public final class RetryableErrorCodes {
    public static final RetryableErrorCodes INSTANCE = new RetryableErrorCodes();

    private static final List errorCodes;

    private RetryableErrorCodes() {
    }

    static {
        // Built once when the class loads and shared by every caller of getErrorCodes.
        errorCodes = CollectionsKt.listOf(ErrorCodes.PLAY_INTEGRITY_NETWORK_ERROR, ErrorCodes.PLAY_INTEGRITY_CLIENT_TRANSIENT_ERROR,
                ErrorCodes.ERROR_GETTING_META, ErrorCodes.NETWORK_ERROR_HTTP_DATASOURCE, ErrorCodes.RENDERER_ERROR,
                ErrorCodes.ERROR_GETTING_META_NETWORK_IO_ERROR, ErrorCodes.ERROR_GETTING_MANIFEST, ErrorCodes.NETWORK_ERROR);
    }

    public final List getErrorCodes() {
        return errorCodes;
    }
}
