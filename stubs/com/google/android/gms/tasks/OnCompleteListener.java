// Stand-in for Play Services' OnCompleteListener (Play Services runtime is not available).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
