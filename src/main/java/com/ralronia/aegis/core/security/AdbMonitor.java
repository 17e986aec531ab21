/*
 * Polls on the main thread whether USB debugging is switched on, and tells a listener each time it
 * finds it enabled. start schedules the first check after three seconds. Each run reschedules
 * itself with a randomized delay while a listener is set, and stop clears the listener and removes
 * any pending run.
 */
package com.ralronia.aegis.core.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public final class AdbMonitor implements Runnable {

    private final Context context;
    private final int initialDelayMillis;
    private final Handler handler;
    private final Random random;
    private AdbEnabledListener listener;

    public AdbMonitor(Context context) {
        this.context = context;
        initialDelayMillis = 3000;
        handler = new Handler(Looper.getMainLooper());
        random = new Random();
    }

    @Override
    public void run() {

        if (AdbUtils.isAdbEnabled(context)) {
            if (listener != null) {
                listener.onAdbEnabled();
            }
        }

        if (listener != null) {
            // nextInt(4) adds 0 to 3 seconds, so the next check comes 3000 to 6000 ms later; for
            // example, 2 gives 5000 ms.
            int randomOffset = random.nextInt(4) * 1000;

            int startDelayMillis = initialDelayMillis + randomOffset;

            handler.postDelayed(this, startDelayMillis);
        }
    }

    public void start(AdbEnabledListener listener) {
        this.listener = listener;
        handler.postDelayed(this, initialDelayMillis);
    }

    public void stop() {
        // Clearing the listener also stops a run that is already executing from rescheduling
        // itself.
        listener = null;
        handler.removeCallbacks(this);
    }

    public interface AdbEnabledListener {
        public void onAdbEnabled();
    }
}
