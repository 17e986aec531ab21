/* Stand-in for androidx.databinding.ViewDataBinding (stubs/): base of generated data bindings,
 * holding the root view; no observable fields or binding expressions. */
package androidx.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    @Override
    public View getRoot() {
        return root;
    }
}
