// Stand-in for Google Play services' location service (not rebuilt; see README).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
