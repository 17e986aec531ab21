package com.ralronia.aegis.cast;

/**
 * Callback pair signalling that a cast session became available or went away.
 */
public interface CastSessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
