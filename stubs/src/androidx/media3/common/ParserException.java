/* Stand-in for androidx.media3.common.ParserException (stubs/): malformed media data. */
package androidx.media3.common;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
