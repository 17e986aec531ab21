/* Stand-in for androidx.work.WorkManager (stubs/): runs enqueued workers for real, in this process. Each request is
 * scheduled on the main looper with Handler.postDelayed, so the looper's clock (under Robolectric:
 * ShadowLooper.idleFor) drives initial delays, periodic intervals and retry backoff. When a run is due, its
 * NetworkType.CONNECTED constraint is checked against ConnectivityManager's active network; while it is unmet the
 * run waits, checking again every CONSTRAINT_RECHECK_MS. The worker is created by reflection with
 * (Context, WorkerParameters) and doWork() runs on the main thread. Unique periodic work enqueued again under the
 * same name with KEEP is dropped. One instance per application (a new Application gets a new, empty WorkManager);
 * nothing is persisted. */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {

    private static final String TAG = "WorkManager";
    static final long CONSTRAINT_RECHECK_MS = 60_000L;

    private static WorkManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, WorkRequest> uniqueWork = new HashMap<>();

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                instance.handler.removeCallbacksAndMessages(instance);
            }
            instance = new WorkManager(app);
        }
        return instance;
    }

    public void enqueue(WorkRequest request) {
        schedule(request, request.initialDelayMs, 1);
    }

    public void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy,
                                          PeriodicWorkRequest request) {
        synchronized (uniqueWork) {
            if (existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP && uniqueWork.containsKey(uniqueWorkName)) {
                Log.d(TAG, "keeping existing unique work " + uniqueWorkName);
                return;
            }
            uniqueWork.put(uniqueWorkName, request);
        }
        enqueue(request);
    }

    private void schedule(WorkRequest request, long delayMs, int attempt) {
        // the token (this) lets a replaced instance drop what it still had queued
        handler.postAtTime(() -> run(request, attempt), this, SystemClock.uptimeMillis() + Math.max(0L, delayMs));
    }

    private void run(WorkRequest request, int attempt) {
        if (!constraintsMet(request.constraints)) {
            schedule(request, CONSTRAINT_RECHECK_MS, attempt);
            return;
        }
        ListenableWorker.Result result;
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, new WorkerParameters(request.inputData));
            result = worker.runWork();
        } catch (Throwable t) {
            Log.e(TAG, "worker " + request.workerClass.getName() + " failed", t);
            result = null;
        }
        if (result == null) {
            result = ListenableWorker.Result.failure();
        }
        Log.d(TAG, request + " attempt " + attempt + ": " + result);

        if (result.kind == ListenableWorker.Result.Kind.RETRY) {
            schedule(request, backoffDelay(request, attempt), attempt + 1);
        } else if (request instanceof PeriodicWorkRequest) {
            schedule(request, ((PeriodicWorkRequest) request).intervalMs, 1);
        }
    }

    private static long backoffDelay(WorkRequest request, int attempt) {
        if (request.backoffPolicy == BackoffPolicy.LINEAR) {
            return request.backoffDelayMs * attempt;
        }
        return request.backoffDelayMs << Math.min(attempt - 1, 20);
    }

    @SuppressWarnings("deprecation")
    private boolean constraintsMet(Constraints constraints) {
        if (constraints.requiredNetworkType != NetworkType.CONNECTED) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
