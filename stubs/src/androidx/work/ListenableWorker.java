/* Stand-in for androidx.work.ListenableWorker (stubs/): the base of every worker; holds the application Context
 * and the WorkerParameters, and carries the Result that a run ends with. WorkManager (stand-in) runs it. */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context appContext;
    private final WorkerParameters workerParams;

    public ListenableWorker(Context context, WorkerParameters workerParams) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    /** Runs the work on the calling thread (WorkManager's). */
    abstract Result runWork();

    /** How a run ended: success, failure (both final for one-time work) or retry (run again after the backoff). */
    public static final class Result {
        enum Kind { SUCCESS, RETRY, FAILURE }

        final Kind kind;

        private Result(Kind kind) {
            this.kind = kind;
        }

        public static Result success() {
            return new Result(Kind.SUCCESS);
        }

        public static Result retry() {
            return new Result(Kind.RETRY);
        }

        public static Result failure() {
            return new Result(Kind.FAILURE);
        }

        @Override
        public String toString() {
            return "Result." + kind;
        }
    }
}
