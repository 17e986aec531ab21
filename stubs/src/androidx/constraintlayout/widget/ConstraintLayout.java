/* Stand-in for androidx.constraintlayout.widget.ConstraintLayout (stubs/): a ViewGroup that lays
 * out its children like a FrameLayout (layout_gravity, margins); constraint attributes are not
 * solved. Inflatable from XML by class name. */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
