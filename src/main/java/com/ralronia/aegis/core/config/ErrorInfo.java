package com.ralronia.aegis.core.config;

/**
 * One entry of the error dictionary: an error code, the dictionary key it belongs to and that
 * key's message.
 */
public class ErrorInfo {

    private final int code;

    private final String key;

    private final String errorMessage;

    public ErrorInfo(int code, String key, String errorMessage) {
        this.code = code;
        this.key = key;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
