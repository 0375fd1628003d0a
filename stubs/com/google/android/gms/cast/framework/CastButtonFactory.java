/*
 * Stand-in for the Cast framework's CastButtonFactory (see CastContext in this folder): with no
 * Cast device there is no route to select, so the button gets no route selector.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }
}
