/* Stand-in for androidx.work.ExistingPeriodicWorkPolicy (stubs/): KEEP leaves unique periodic work already enqueued
 * under the same name as it is and drops the new request. */
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP
}
