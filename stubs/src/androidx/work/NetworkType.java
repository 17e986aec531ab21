/* Stand-in for androidx.work.NetworkType (stubs/): NOT_REQUIRED (the default) or CONNECTED (any connected network). */
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
