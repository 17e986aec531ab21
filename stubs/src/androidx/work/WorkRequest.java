/* Stand-in for androidx.work.WorkRequest (stubs/): what WorkManager runs: the worker class, its input, constraints,
 * initial delay, backoff and tags; built by the OneTimeWorkRequest and PeriodicWorkRequest builders. */
package androidx.work;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {

    final UUID id = UUID.randomUUID();
    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final Constraints constraints;
    final long initialDelayMs;
    final BackoffPolicy backoffPolicy;
    final long backoffDelayMs;
    final Set<String> tags;

    WorkRequest(Builder<?, ?> b) {
        this.workerClass = b.workerClass;
        this.inputData = b.inputData;
        this.constraints = b.constraints;
        this.initialDelayMs = b.initialDelayMs;
        this.backoffPolicy = b.backoffPolicy;
        this.backoffDelayMs = b.backoffDelayMs;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(b.tags));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + workerClass.getName() + ", " + id + ")";
    }

    public abstract static class Builder<B extends Builder<B, W>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        Data inputData = Data.EMPTY;
        Constraints constraints = Constraints.NONE;
        long initialDelayMs;
        BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        long backoffDelayMs = 30_000L;
        final Set<String> tags = new LinkedHashSet<>();

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
            tags.add(workerClass.getName());
        }

        abstract B self();

        public abstract W build();

        public B addTag(String tag) {
            tags.add(tag);
            return self();
        }

        public B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return self();
        }

        public B setInputData(Data inputData) {
            this.inputData = inputData;
            return self();
        }

        public B setInitialDelay(long duration, TimeUnit timeUnit) {
            this.initialDelayMs = timeUnit.toMillis(duration);
            return self();
        }

        /**
         * The delay is stored as given, with no range check. WorkManager clamps a backoff delay
         * into its minimum and maximum backoff bounds and logs a warning when it does.
         */
        public B setBackoffCriteria(BackoffPolicy backoffPolicy, long backoffDelay, TimeUnit timeUnit) {
            this.backoffPolicy = backoffPolicy;
            this.backoffDelayMs = timeUnit.toMillis(backoffDelay);
            return self();
        }
    }
}
