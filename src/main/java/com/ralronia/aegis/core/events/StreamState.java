/*
 * Keeps mutable prepared, started and ended flags for a stream plus a free text label, with no
 * synchronization. Readiness is derived, not stored: either prepared or started makes the stream
 * ready, and ended overrides both.
 */
package com.ralronia.aegis.core.events;

public class StreamState {
    private boolean prepared;
    private boolean ended;
    private boolean started;
    private String label;

    public boolean isNotReady() {
        return !isReady();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * For example, started true and ended true gives false.
     */
    public boolean isReady() {
        return (prepared || started) && !ended;
    }

    public boolean isStarted() {
        return started;
    }
}
