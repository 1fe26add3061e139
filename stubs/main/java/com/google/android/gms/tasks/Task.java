// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks), not served as a class jar.
// A task that completes with a result or an exception; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class Task<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean mComplete;
    private T mResult;
    private Exception mException;

    /** Runs the work on the main looper and completes with its result or its exception. */
    public static <T> Task<T> call(Callable<T> work) {
        Task<T> task = new Task<>();
        MAIN.post(() -> {
            try {
                task.mResult = work.call();
            } catch (Exception e) {
                task.mException = e;
            }
            task.mComplete = true;
        });
        return task;
    }

    public boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        MAIN.post(() -> {
            if (isSuccessful()) {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        MAIN.post(() -> {
            if (mException != null) {
                listener.onFailure(mException);
            }
        });
        return this;
    }

    /** These tasks are never cancelled. */
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        MAIN.post(() -> listener.onComplete(this));
        return this;
    }
}
