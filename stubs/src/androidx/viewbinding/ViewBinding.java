/* Stand-in for androidx.viewbinding.ViewBinding (stubs/): the interface generated bindings implement. */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

    /** The root view of the bound layout. */
    View getRoot();
}
