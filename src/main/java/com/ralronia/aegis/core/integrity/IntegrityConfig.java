/*
 * Holds the inputs for one PlayIntegrityHelper run: the Context, a request hash and a nonce. The
 * helper parses the nonce as the cloud project number and cuts a JWT-shaped hash down to its
 * middle segment.
 */
package com.ralronia.aegis.core.integrity;

import android.content.Context;

public class IntegrityConfig {

    private final Context context;
    private final String requestHash;
    private final String nonce;

    public IntegrityConfig(Context context, String requestHash, String nonce) {
        this.context = context;
        this.requestHash = requestHash;
        this.nonce = nonce;
    }

    public Context getContext() {
        return context;
    }

    public String getNonce() {
        return nonce;
    }

    public String getRequestHash() {
        return requestHash;
    }
}
