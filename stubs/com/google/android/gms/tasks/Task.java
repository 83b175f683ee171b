/*
 * Stand-in for Google Play services tasks (no registry serves it here): a task that is already
 * complete with its result.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public TResult getResult() {
        return result;
    }
}
