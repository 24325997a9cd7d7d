// Stand-in for Google Play services Tasks: a task that is already complete when it is returned.
// Each listener is run on the main looper, also when it is added after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final Exception exception;

    Task(TResult result, Exception exception) {
        // The result is dropped; Play services tasks return it from getResult.
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
