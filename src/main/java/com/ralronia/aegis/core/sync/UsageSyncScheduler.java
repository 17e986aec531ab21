/*
 * Lazily creates one shared scheduler, which records which code calls into it. The first
 * getInstance call with a non-null context builds the instance, stores the app package name and
 * enqueues the ApiUsageDataSyncer and CrashLogSyncer jobs. Both jobs run every 120 minutes on a
 * connected network, and KEEP leaves already scheduled work in place. logCaller then increments a
 * usage count in DbAdapter for its direct caller, but only when that caller was itself called from
 * a class whose name contains the package name.
 */
package com.ralronia.aegis.core.sync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;
import com.ralronia.aegis.workers.CrashLogSyncer;

import java.util.concurrent.TimeUnit;

public final class UsageSyncScheduler {
    private static UsageSyncScheduler instance = null;
    private static String packageName;

    private DbAdapter dbAdapter;

    // singleton instance
    public static UsageSyncScheduler getInstance(Context context) {
        // With a null context this returns the current instance, which stays null until some call
        // supplies a context.
        if (instance == null && context != null) {
            instance = new UsageSyncScheduler(context);
            packageName = context.getPackageName();

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // Runs every 120 minutes within a 15-minute flex window, starts no sooner than 15
            // minutes after enqueueing, and retries back off linearly from 120 minutes.
            PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(ApiUsageDataSyncer.class, 120, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 120, TimeUnit.MINUTES)
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("ApiUsageDataSyncer", ExistingPeriodicWorkPolicy.KEEP, work);
            // Uses the same period, flex, delay and network constraint as the usage job, but keeps
            // WorkManager's default backoff.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CrashLogSyncer", ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(CrashLogSyncer.class, 120, TimeUnit.MINUTES, 15, TimeUnit.MINUTES).setConstraints(constraints).setInitialDelay(15, TimeUnit.MINUTES).build());
        }
        return instance;
    }

    private UsageSyncScheduler(Context context) {
        // local constructor can be accessed only once, ever!
        if (instance != null) {
            throw new RuntimeException("Singleton class Logger can only be accessed by `getInstance()` method");
        }
        dbAdapter = DbAdapter.getInstance(context);
    }

    public void logCaller() {
        StackTraceElement[] stackTraces = new Throwable().getStackTrace();
        // Index 0 is logCaller itself, 1 is its caller and 2 is the caller's caller, so at least
        // three frames are needed.
        if (stackTraces.length <= 2) return;

        // the caller, i.e. the element at index 1 in the stack
        StackTraceElement caller = stackTraces[1];
        // Counts only when the caller's caller is in a class whose name contains the app package,
        // for example code under com.my.app.
        if (!stackTraces[2].getClassName().contains(packageName)) return;

        String method = caller.getMethodName();
        String className = caller.getClassName();
        dbAdapter.incrementUsageCount(method, className);
    }

}
