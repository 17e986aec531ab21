/* Stand-in for androidx.lifecycle.Observer (stubs/): receives LiveData values. */
package androidx.lifecycle;

public interface Observer<T> {

    void onChanged(T value);
}
