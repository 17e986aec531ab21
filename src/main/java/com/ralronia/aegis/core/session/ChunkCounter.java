/*
 * Counts how often 1-based positions fall into 20-wide chunks. recordPosition increments the
 * chunk's tally and returns the chunk index with its new count.
 */
package com.ralronia.aegis.core.session;

import android.util.Pair;

/**
 * helper class for counting chunks from positions.
 */
public class ChunkCounter {
    private static final int DEFAULT_CHUNK_SIZE = 20;
    private final int size;
    private final int[] counts; // counter for each chunk

    public ChunkCounter(int size) {
        this.size = size;
        // Rounds up so that a partial last chunk gets a slot: size 45 gives 2 + 1 = 3 counters.
        counts = new int[size / DEFAULT_CHUNK_SIZE + (size % DEFAULT_CHUNK_SIZE == 0 ? 0 : 1)];
    }

    public Pair recordPosition(int pos) {
        if (pos < 1 || pos > size)
            throw new IllegalArgumentException("Invalid position: " + pos);
        // Position 21 maps to (21 - 1) / 20 = chunk 1, and position 20 stays in chunk 0.
        int chunk = (pos - 1) / DEFAULT_CHUNK_SIZE;
        counts[chunk]++;
        return Pair.create(chunk, counts[chunk]);
    }

    public int[] getCounts() {
        // Returns the live array, so the caller sees later updates and can change the counts.
        return counts;
    }

}
