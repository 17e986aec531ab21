/* Stand-in for com.google.android.gms.tasks.OnFailureListener (stubs/). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
