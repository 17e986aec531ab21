/* Stand-in for androidx.work.BackoffPolicy (stubs/): how the delay before re-running a retried work grows with the
 * attempts: LINEAR (delay x attempt) or EXPONENTIAL (delay x 2^(attempt-1), the default). */
package androidx.work;

public enum BackoffPolicy {
    EXPONENTIAL,
    LINEAR
}
