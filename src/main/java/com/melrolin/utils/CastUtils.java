/*
 * Sends an episode to a cast device: after confirming a connected cast session, it stops local
 * playback, reads the episode's row on a background task, builds cast media metadata from it, and
 * loads it on the current session's remote client on the main thread. The helpers fetch the shared
 * CastContext, returning null and logging when that lookup throws, and report whether a session is
 * connected.
 */
package com.melrolin.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.common.images.WebImage;
import com.melrolin.database.DB;
import com.melrolin.media.PlaybackService;

import logging.Logger;

public class CastUtils {
    //region Lifecycle

    public static boolean castIfConnected(final Context context, @Nullable CastContext castManager, final long id) {
        // A null cast context or a missing or disconnected session returns false without touching
        // local playback; past this point castManager is known to be non-null.
        if (!isCastConnected(castManager)) {
            return false;
        }

        //Stop local playback.
        try {
            // Any failure building the controller or stopping playback is printed and ignored, so
            // casting still proceeds.
            MediaControllerCompat controller = new MediaControllerCompat(context, PlaybackService.token);
            controller.getTransportControls().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new AsyncTask<Long, Void, MediaInfo>() {
            @Override
            protected MediaInfo doInBackground(Long... params) {
                Cursor cursor = context.getContentResolver().query(DB.Episode.CONTENT_URI, null,
                        "_id = ?",
                        new String[]{String.valueOf(id)}, null);

                MediaInfo mediaInfo = null;
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(cursor.getColumnIndex("ep_title"));
                    String artist = cursor.getString(cursor.getColumnIndex("ch_title"));
                    String contentType = cursor.getString(cursor.getColumnIndex("ep_type"));
                    String url = cursor.getString(cursor.getColumnIndex("ep_url"));
                    // Only a stored value of exactly 1 counts as video, which picks the movie
                    // media type over music track.
                    int isVideo = cursor.getShort(cursor.getColumnIndex("ep_isvideo")) == 1 ? 1 : 0;
                    String imageUrl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
                    MediaMetadata musicMetadata = new MediaMetadata(isVideo != 0 ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                    musicMetadata.putString(MediaMetadata.KEY_TITLE, title);
                    musicMetadata.putString(MediaMetadata.KEY_ARTIST, artist);
                    // A channel without an image URL gets no artwork; otherwise the image is
                    // attached with a declared 500 by 500 size.
                    if (imageUrl != null)
                        musicMetadata.addImage(new WebImage(Uri.parse(imageUrl), 500, 500));

                    mediaInfo = new MediaInfo.Builder(url)
                            .setContentType(contentType)
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setMetadata(musicMetadata)
                            .build();
                }
                cursor.close();

                // Null when no episode row has this id.
                return mediaInfo;
            }

            @Override
            protected void onPostExecute(MediaInfo mediaInfo) {
                try {
                    MediaLoadOptions loadOptions = new MediaLoadOptions.Builder().build();
                    // The session is looked up again because it may have ended while the row was
                    // being read; exceptions from loading are printed and swallowed.
                    if (castManager.getSessionManager().getCurrentCastSession() != null)
                        castManager.getSessionManager().getCurrentCastSession().getRemoteMediaClient()
                                .load(mediaInfo, loadOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
        // True means casting was started, not that the load succeeded, since the load completes
        // later on the main thread.
        return true;
    }

    //endregion

    //region Helpers

    @Nullable
    public static CastContext getCastContext(@NonNull Context context) {
        CastContext ctx = null;
        try {
            ctx = CastContext.getSharedInstance(context);
        } catch (Exception ex) {
            // A failure to obtain the shared instance is logged and becomes a null result, so
            // callers must handle null.
            Logger.logException(ex);
        }
        return ctx;
    }

    @Nullable
    public static CastContext getCastContext() {
        CastContext ctx = null;
        try {
            ctx = CastContext.getSharedInstance();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return ctx;
    }

    /**
     * Null context gives false; otherwise true only when a current cast session exists and reports
     * itself connected.
     */
    public static boolean isCastConnected(@Nullable CastContext castContext) {
        if (castContext == null) {
            return false;
        }
        Session cs = castContext.getSessionManager().getCurrentCastSession();
        return cs != null && cs.isConnected();
    }

    //endregion

}
