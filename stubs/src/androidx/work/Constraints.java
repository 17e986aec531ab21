/* Stand-in for androidx.work.Constraints (stubs/): the conditions a work request waits for (only the network). */
package androidx.work;

/**
 * Only the network type can be required here; the androidx Constraints can also require charging,
 * device idle, battery not low or storage not low.
 */
public final class Constraints {

    static final Constraints NONE = new Builder().build();

    final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
