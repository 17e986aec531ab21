package com.ralronia.aegis.core.player;

/**
 * Where a seek came from, ranked by priority from SEEK (3) down to DEFAULT (0). toString returns
 * the display label.
 */
public enum SeekSource {

    SEEK("Seek", 3),
    SEARCH("Search", 2),
    CLICK("Click", 1),
    DEFAULT("None", 0);

    private final int priority;

    private final String label;

    SeekSource(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }

    /**
     * Positive when this source outranks the other, zero when they are equal.
     */
    public int comparePriority(SeekSource otherSeekSource) {
        return Integer.compare(priority, otherSeekSource.priority);
    }

    @Override
    public String toString() {
        return this.label;
    }
}
