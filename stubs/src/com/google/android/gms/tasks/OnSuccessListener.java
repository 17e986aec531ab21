/* Stand-in for com.google.android.gms.tasks.OnSuccessListener (stubs/). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
