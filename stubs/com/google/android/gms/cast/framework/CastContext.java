/*
 * Stand-in for the Google Cast framework's CastContext (play-services-cast-framework), which needs
 * Google Play services and a Cast device that this host does not have. Only the members the app
 * calls. Discovery never finds a device: every state listener hears NO_DEVICES_AVAILABLE and there
 * is never a current session.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext sInstance;

    private final SessionManager mSessionManager = new SessionManager();
    private final List<CastStateListener> mStateListeners = new ArrayList<>();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext();
        }
        return sInstance;
    }

    /** Null until getSharedInstance(Context) has created the instance, as in the framework. */
    public static synchronized CastContext getSharedInstance() {
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public int getCastState() {
        return CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
        mStateListeners.add(listener);
        listener.onCastStateChanged(getCastState());
    }

    public void removeCastStateListener(CastStateListener listener) {
        mStateListeners.remove(listener);
    }

    /** Volume keys only go to a connected receiver; with none, the key is not consumed. */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        return false;
    }
}
