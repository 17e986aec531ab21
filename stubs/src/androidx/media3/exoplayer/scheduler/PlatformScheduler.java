/* Stand-in for androidx.media3.exoplayer.scheduler.PlatformScheduler (stubs/): a Scheduler over the platform JobScheduler. */
package androidx.media3.exoplayer.scheduler;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * This stub offers only cancel, which always returns true; the Media3 PlatformScheduler can also
 * schedule a job with requirements.
 */
public final class PlatformScheduler implements Scheduler {
    private final int jobId;
    private final JobScheduler jobScheduler;

    public PlatformScheduler(Context context, int jobId) {
        this.jobId = jobId;
        this.jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public boolean cancel() {
        jobScheduler.cancel(jobId);
        return true;
    }
}
