/*
 * Mutable subtitle cue holding an id, start and end times (the parser sets these in milliseconds)
 * and text lines. getText joins the lines into one string for display.
 */
package com.ralronia.aegis.player.internal.subtitle;

import java.util.ArrayList;
import java.util.List;

public class SubtitleCue {
    private String id;
    private long startTime;
    private long endTime;
    private List lines;

    protected SubtitleCue() {
        lines = new ArrayList();
    }

    /**
     * The lines are copied into a new list, so adding or removing lines on the copy leaves the
     * source cue's list intact. The strings themselves are shared.
     */
    public SubtitleCue(SubtitleCue other) {
        this.id = other.getId();
        this.startTime = other.getStartTime();
        this.endTime = other.getEndTime();
        this.lines = new ArrayList(other.getLines());
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getId() {
        return this.id;
    }

    public List<String> getLines() {
        return this.lines;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the given list itself, not a copy, and getLines returns that same live list.
     */
    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Joins the lines with single spaces, e.g. the lines Hello and there give Hello there. No
     * lines give an empty string. The array is used only for its length.
     */
    public String getText() {
        String[] parts = new String[this.lines.size()];
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < parts.length; ++i) {
            builder.append((String)this.lines.get(i));
            if (i < parts.length - 1) {
                builder.append(" ");
            }
        }

        return builder.toString();
    }


}
