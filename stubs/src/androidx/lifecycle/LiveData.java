/* Stand-in for androidx.lifecycle.LiveData (stubs/): an observable value held on the main thread.
 * observeForever observers are always active; onActive()/onInactive() run when the first observer
 * arrives and the last one leaves. setValue dispatches at once (main thread); postValue hands the
 * value to the main looper, and several posts before it runs deliver only the last value.
 * Lifecycle-owner observation is not provided. */
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {

    private static final Object NOT_SET = new Object();
    private static final int START_VERSION = -1;

    private final Object postLock = new Object();
    private final Map<Observer<? super T>, ObserverRecord> observers = new LinkedHashMap<>();
    private Object data;
    private int version;
    private volatile Object pendingData = NOT_SET;
    private boolean dispatching;
    private boolean dispatchInvalidated;

    private final Runnable postValueRunnable = new Runnable() {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            Object newValue;
            synchronized (postLock) {
                newValue = pendingData;
                pendingData = NOT_SET;
            }
            setValue((T) newValue);
        }
    };

    private final class ObserverRecord {
        final Observer<? super T> observer;
        int lastVersion = START_VERSION;

        ObserverRecord(Observer<? super T> observer) {
            this.observer = observer;
        }
    }

    public LiveData() {
        data = NOT_SET;
        version = START_VERSION;
    }

    public LiveData(T value) {
        data = value;
        version = START_VERSION + 1;
    }

    /** Adds an always-active observer; it receives the current value, if any, right away. */
    public void observeForever(Observer<? super T> observer) {
        assertMainThread("observeForever");
        if (observers.containsKey(observer)) {
            return;
        }
        ObserverRecord record = new ObserverRecord(observer);
        observers.put(observer, record);
        if (observers.size() == 1) {
            onActive();
        }
        dispatchingValue(record);
    }

    public void removeObserver(Observer<? super T> observer) {
        assertMainThread("removeObserver");
        if (observers.remove(observer) != null && observers.isEmpty()) {
            onInactive();
        }
    }

    /** Current value, or null when none was set. */
    @SuppressWarnings("unchecked")
    public T getValue() {
        Object value = data;
        return value != NOT_SET ? (T) value : null;
    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    public boolean hasActiveObservers() {
        return !observers.isEmpty();
    }

    /** Sets the value and dispatches it to the observers; main thread only. */
    protected void setValue(T value) {
        assertMainThread("setValue");
        version++;
        data = value;
        dispatchingValue(null);
    }

    /** Hands the value to the main looper, where it is set; callable from any thread. */
    protected void postValue(T value) {
        boolean postTask;
        synchronized (postLock) {
            postTask = pendingData == NOT_SET;
            pendingData = value;
        }
        if (postTask) {
            new Handler(Looper.getMainLooper()).post(postValueRunnable);
        }
    }

    /** Called when the number of observers goes from 0 to 1. */
    protected void onActive() {
    }

    /** Called when the number of observers goes from 1 to 0. */
    protected void onInactive() {
    }

    @SuppressWarnings("unchecked")
    private void considerNotify(ObserverRecord record) {
        if (record.lastVersion >= version || data == NOT_SET) {
            return;
        }
        record.lastVersion = version;
        record.observer.onChanged((T) data);
    }

    private void dispatchingValue(ObserverRecord initiator) {
        if (dispatching) {
            dispatchInvalidated = true;
            return;
        }
        dispatching = true;
        do {
            dispatchInvalidated = false;
            if (initiator != null) {
                considerNotify(initiator);
                initiator = null;
            } else {
                for (ObserverRecord record : new ArrayList<>(observers.values())) {
                    if (!observers.containsKey(record.observer)) {
                        continue;
                    }
                    considerNotify(record);
                    if (dispatchInvalidated) {
                        break;
                    }
                }
            }
        } while (dispatchInvalidated);
        dispatching = false;
    }

    private static void assertMainThread(String methodName) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke " + methodName + " on a background thread");
        }
    }
}
