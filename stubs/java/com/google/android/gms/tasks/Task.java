// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks, which the Firebase
// stand-in returns). Its tasks are already complete when made, so listeners run at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    /**
     * Always true here; a real Task can fail.
     */
    public boolean isSuccessful() {
        return true;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
