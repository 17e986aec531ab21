/* Stand-in for androidx.media3.exoplayer.upstream.Loader (stubs/): only its unexpected-error wrapper. */
package androidx.media3.exoplayer.upstream;

import java.io.IOException;

/**
 * Cannot be constructed here and runs no loads, unlike the Media3 Loader.
 */
public final class Loader {
    private Loader() {}

    public static final class UnexpectedLoaderException extends IOException {
        public UnexpectedLoaderException(Throwable cause) {
            super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }
}
