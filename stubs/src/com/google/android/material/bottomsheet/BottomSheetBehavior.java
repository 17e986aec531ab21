/* Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior (stubs/): holds the
 * sheet state (expanded, collapsed, hidden) of a BottomSheetDialog; no touch handling or layout. */
package com.google.android.material.bottomsheet;

import android.view.View;

/**
 * Unlike Material's class, setState rejects STATE_HALF_EXPANDED, skips any hideable check and
 * notifies its single listener at once.
 */
public class BottomSheetBehavior<V extends View> {

    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    interface StateListener {
        void onStateChanged(int newState);
    }

    private int state = STATE_COLLAPSED;
    StateListener stateListener;

    public BottomSheetBehavior() {
    }

    public void setState(int state) {
        if (state != STATE_EXPANDED && state != STATE_COLLAPSED && state != STATE_HIDDEN) {
            throw new IllegalArgumentException("Illegal state argument: " + state);
        }
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    public int getState() {
        return state;
    }
}
