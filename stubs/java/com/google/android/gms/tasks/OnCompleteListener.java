// Stand-in for Google Play services' location service (not rebuilt; see README).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
