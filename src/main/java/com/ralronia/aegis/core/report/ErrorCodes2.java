package com.ralronia.aegis.core.report;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ErrorCodes2 {
    public static final ErrorCodes2 INSTANCE = new ErrorCodes2();

    private static final List errorCodes;

    private ErrorCodes2() {
    }

    static {
        errorCodes = CollectionsKt.listOf(1304, 1318, 5120, 5114, 6120, 5124, 5130, 5110);
    }

    public final List getErrorCodes() {
        return errorCodes;
    }
}
