// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks), not served as a class jar.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
