/* Stand-in for androidx.work.WorkerParameters (stubs/): what WorkManager hands a worker it creates (its input data).
 * The public constructor also lets a test build a worker itself. */
package androidx.work;

public final class WorkerParameters {

    private final Data inputData;

    public WorkerParameters(Data inputData) {
        this.inputData = inputData != null ? inputData : Data.EMPTY;
    }

    public Data getInputData() {
        return inputData;
    }
}
