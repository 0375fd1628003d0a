/*
 * Stand-in for the Cast framework's Session (see CastContext in this folder). No session is ever
 * created here, as no device is found.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    public boolean isConnected() {
        return false;
    }
}
