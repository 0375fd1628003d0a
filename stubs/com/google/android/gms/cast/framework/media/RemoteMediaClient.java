/*
 * Stand-in for the Cast framework's RemoteMediaClient (see framework/CastContext): it would send
 * the media to the connected receiver; as no session exists here, it keeps the last request only.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;

public class RemoteMediaClient {
    private MediaInfo mMediaInfo;

    public void load(MediaInfo mediaInfo, MediaLoadOptions options) {
        mMediaInfo = mediaInfo;
    }
}
