/*
 * Stand-in for the Cast framework's CastSession (see CastContext in this folder).
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient mClient = new RemoteMediaClient();

    public RemoteMediaClient getRemoteMediaClient() {
        return mClient;
    }
}
