/* Stand-in for com.google.android.gms.cast.LaunchOptions (stubs/): how a receiver app is launched (values only). */
package com.google.android.gms.cast;

/**
 * Keeps only the Android-receiver flag; the library's LaunchOptions also holds relaunch and locale
 * settings.
 */
public final class LaunchOptions {
    private final boolean androidReceiverCompatible;

    private LaunchOptions(boolean androidReceiverCompatible) {
        this.androidReceiverCompatible = androidReceiverCompatible;
    }

    public boolean getAndroidReceiverCompatible() {
        return androidReceiverCompatible;
    }

    public static final class Builder {
        private boolean androidReceiverCompatible;

        public Builder setAndroidReceiverCompatible(boolean value) {
            this.androidReceiverCompatible = value;
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions(androidReceiverCompatible);
        }
    }
}
