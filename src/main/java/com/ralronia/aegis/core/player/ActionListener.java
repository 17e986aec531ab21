/*
 * Receives events as a source, an integer type and optional integer detail.
 */
package com.ralronia.aegis.core.player;

public interface ActionListener {
    void onEvent(Object source, int type, Integer info);
}
