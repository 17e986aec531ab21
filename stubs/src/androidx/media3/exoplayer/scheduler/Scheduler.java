/* Stand-in for androidx.media3.exoplayer.scheduler.Scheduler (stubs/): schedules a service restart for later. */
package androidx.media3.exoplayer.scheduler;

public interface Scheduler {
    /** Cancels anything scheduled; returns whether that succeeded. */
    boolean cancel();
}
