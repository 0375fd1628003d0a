/*
 * Stand-in for the Cast framework's CastStateListener (see CastContext in this folder).
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
