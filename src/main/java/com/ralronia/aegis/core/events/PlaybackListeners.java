/*
 * Keeps the listeners a player controller notifies: the app's in a copy-on-write set, so adding
 * one twice keeps one entry, and the SDK's as weak references in a copy-on-write list. all()
 * merges both into one list, app listeners first, and listeners may be added or removed while
 * others are notified.
 */
package com.ralronia.aegis.core.events;

import com.ralronia.aegis.core.events.PlayerController.EventListener;
import com.ralronia.aegis.player.VdoPlayer.PlaybackEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/** The listeners of a {@link PlayerController}: the app's, held strongly, and the SDK's, held weakly. */
final class PlaybackListeners {

    private final CopyOnWriteArraySet<PlaybackEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * References are not compared on add, so one listener added through two references gets two
     * entries and is notified twice.
     */
    private final CopyOnWriteArrayList<WeakReference<EventListener>> weakListeners = new CopyOnWriteArrayList<>();

    void add(PlaybackEventListener listener) {
        if (listener != null) listeners.add(listener);
    }

    void remove(PlaybackEventListener listener) {
        listeners.remove(listener);
    }

    void addWeak(WeakReference<EventListener> listener) {
        if (listener != null && listener.get() != null) weakListeners.add(listener);
    }

    /** Removes {@code listener} and the references whose listener is gone. */
    void removeWeak(WeakReference<EventListener> listener) {
        if (listener == null) return;
        for (WeakReference<EventListener> ref : weakListeners) {
            // Compares referents by identity; if the given reference is already cleared, only
            // cleared entries are removed. Removing inside the loop works because the iterator
            // walks a snapshot.
            if (ref.get() == null || ref.get() == listener.get()) weakListeners.remove(ref);
        }
    }

    /** A snapshot of the listeners to notify. */
    List<PlaybackEventListener> all() {
        List<PlaybackEventListener> all = new ArrayList<>(listeners);
        for (WeakReference<EventListener> ref : weakListeners) {
            EventListener listener = ref.get();
            if (listener != null) all.add(listener);
        }
        return all;
    }

    void clear() {
        listeners.clear();
        weakListeners.clear();
    }
}
