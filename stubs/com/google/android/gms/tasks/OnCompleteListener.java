/* Stand-in for play-services-tasks' OnCompleteListener (com.google.android.gms.tasks): see Task. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
