/*
 * Carries the outcome of an integrity check: a token, the nonce it was requested with, a pass
 * flag, an error code and a message.
 */
package com.ralronia.aegis.core.integrity;

import java.io.Serializable;

public final class IntegrityResult implements Serializable {
    public final String token;
    public final String nonce;
    public final boolean passed;
    public final int errorCode;
    public final String message;

    public IntegrityResult(String token, String nonce, boolean passed, int errorCode, String message) {
        this.token = token;
        this.nonce = nonce;
        this.passed = passed;
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * True only when both the nonce and the token are non-null and non-empty, so error results
     * built with a null token are never valid.
     */
    public boolean isValid() {
        return nonce != null && !nonce.isEmpty() && getToken() != null && !getToken().isEmpty();
    }

    /**
     * A missing or empty nonce overrides the stored flag and yields false.
     */
    public boolean isPassed() {
        if (nonce == null || nonce.isEmpty()) {
            return false;
        }
        return passed;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Prints the token itself, or the text "null" when there is none.
        return token == null ? "null" : token;
    }
}
