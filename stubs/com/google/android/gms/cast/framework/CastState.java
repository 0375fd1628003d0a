/*
 * Stand-in for the Cast framework's CastState constants (see CastContext in this folder).
 */
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;

    private CastState() {
    }
}
