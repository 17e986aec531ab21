/* Stand-in for androidx.media3.exoplayer.drm.DrmSessionEventListener (stubs/): listener of DRM session events and
 * the dispatcher that calls them (none is ever raised here, as no session opens). */
package androidx.media3.exoplayer.drm;

import java.util.concurrent.CopyOnWriteArrayList;

public interface DrmSessionEventListener {

    default void onDrmSessionManagerError(Exception error) {
    }

    class EventDispatcher {

        private final CopyOnWriteArrayList<DrmSessionEventListener> listeners = new CopyOnWriteArrayList<>();

        public EventDispatcher() {
        }

        public void addEventListener(DrmSessionEventListener listener) {
            listeners.add(listener);
        }

        public void drmSessionManagerError(Exception error) {
            for (DrmSessionEventListener listener : listeners) {
                listener.onDrmSessionManagerError(error);
            }
        }
    }
}
