// Stand-in for Play Services' Tasks factory (Play Services runtime is not available).
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<TResult>(null, e);
    }
}
