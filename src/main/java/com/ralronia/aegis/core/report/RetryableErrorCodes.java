package com.ralronia.aegis.core.report;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class RetryableErrorCodes {
    public static final RetryableErrorCodes INSTANCE = new RetryableErrorCodes();

    private static final List errorCodes;

    private RetryableErrorCodes() {
    }

    static {
        errorCodes = CollectionsKt.listOf(1304, 1318, 5120, 5114, 6120, 5124, 5130, 5110);
    }

    public final List getErrorCodes() {
        return errorCodes;
    }
}
