/* Stand-in for play-services-tasks' OnSuccessListener (com.google.android.gms.tasks): see Task. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
