/*
 * Bundles an enabled flag, a name, a key and VdoInitParams that are all set once in the
 * constructor. Only the key, the params and the flag have getters.
 */
package com.ralronia.aegis.core.init;

import com.ralronia.aegis.player.VdoInitParams;

public class InitRequest {

    private boolean enabled;
    private String name;
    private String key;
    private VdoInitParams params;

    public InitRequest(boolean enabled, String name, String key, VdoInitParams params) {
        this.enabled = enabled;
        this.name = name;
        this.key = key;
        this.params = params;
    }

    public String getKey() {
        return key;
    }

    public VdoInitParams getParams() {
        return params;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
