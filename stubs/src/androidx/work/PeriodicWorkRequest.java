/* Stand-in for androidx.work.PeriodicWorkRequest (stubs/): work run again every repeat interval (after the initial
 * delay). Each run happens at the end of its interval: the flex window is not modelled. */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {

    final long intervalMs;

    private PeriodicWorkRequest(Builder builder) {
        super(builder);
        this.intervalMs = builder.intervalMs;
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        private final long intervalMs;

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit,
                       long flexInterval, TimeUnit flexIntervalTimeUnit) {
            super(workerClass);
            this.intervalMs = repeatIntervalTimeUnit.toMillis(repeatInterval);
            if (intervalMs <= 0) {
                throw new IllegalArgumentException("repeat interval must be positive");
            }
        }

        @Override
        Builder self() {
            return this;
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
