/*
 * Static helpers that connect UI actions to the episode and channel content provider, the playback
 * media session, the download service and a Cast session. Most methods run a ContentResolver
 * query, update or delete on those tables keyed by _id, or build an Intent for another component.
 * Slow work runs on an AsyncTask or a plain Thread; when a dialog or toast must follow that work,
 * it is shown back on the main thread. Local playback requests go through a MediaControllerCompat
 * built from PlaybackService.token, and castIfConnected stops that local playback before handing
 * the episode to the remote receiver. Several helpers set or clear the same ep_listened and
 * ep_playlist columns, so their values must stay consistent across methods.
 */
package com.melrolin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.images.WebImage;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.VideoPlayer;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.melrolin.utils.Events;
import de.greenrobot.event.EventBus;

public class CommonMethods {
    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private CommonMethods() {
    }


    /**
     * Returns true as soon as a connected session exists, before the episode row has been read or
     * the remote load attempted, so callers skip local playback even if the later load fails.
     * Returns false without side effects when no session is connected.
     */
    public static boolean castIfConnected(final Context context, CastContext caster, final long episodeID){
        if ( isCastConnected(caster) ){

            // Local playback is stopped first so the episode does not play on the device and on
            // the receiver at once; any failure building the controller is only printed.
            try {
                new MediaControllerCompat(context, PlaybackService.token).getTransportControls().stop();
            }catch (Exception e){
                e.printStackTrace();
            }

            // The episode lookup runs off the main thread, and the remote load happens in
            // onPostExecute back on the main thread.
            new AsyncTask<Long, Void, MediaInfo>(){
                @Override
                protected MediaInfo doInBackground(Long... id) {
                    // The episode row supplies the title, channel name, MIME type, URL, video flag
                    // and channel image that become the Cast metadata; if no row matches, info
                    // stays null.
                    Cursor cursor = context.getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(episodeID)}, null);
                    MediaInfo info = null;
                    if (cursor.moveToFirst()) {
                        String title = cursor.getString(cursor.getColumnIndex("ep_title"));
                        String channelname = cursor.getString(cursor.getColumnIndex("ch_title"));
                        String type = cursor.getString(cursor.getColumnIndex("ep_type"));
                        String url = cursor.getString(cursor.getColumnIndex("ep_url"));
                        boolean isVideo = cursor.getShort(cursor.getColumnIndex("ep_isvideo")) == 1;
                        String imageurl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));

                        // The ep_isvideo value 1 picks movie metadata; any other value is sent as
                        // a music track.
                        MediaMetadata movieMetadata = new MediaMetadata(isVideo ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
                        movieMetadata.putString(MediaMetadata.KEY_ARTIST, channelname);
                        if (imageurl != null) {
                            // The channel image is declared as 500 by 500 for the receiver; no
                            // image is attached when the column is null.
                            movieMetadata.addImage(new WebImage(Uri.parse(imageurl), 500, 500));
                        }

                        MediaInfo.Builder builder = new MediaInfo.Builder(url);
                        builder.setContentType(type);
                        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                        builder.setMetadata(movieMetadata);
                        info = builder.build();
                    }
                    cursor.close();
                    return info;
                }

                @Override
                protected void onPostExecute(MediaInfo mediaInfo) {
                    try {
                        final MediaLoadOptions options = new MediaLoadOptions.Builder().build();
                        // The session is checked again because it may have ended while the
                        // background query ran.
                        if ( caster.getSessionManager().getCurrentCastSession() != null ) {
                            caster.getSessionManager().getCurrentCastSession().getRemoteMediaClient().load(mediaInfo, options);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }.execute();

            return true;
        }
        return false;
    }

    /**
     * Reads the current listened value and writes the opposite state: any value above zero is
     * cleared to null, and zero is replaced with 10000.
     */
    public static void togglePlayed(Context context, long id){
        Cursor cursor = context.getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null);
        cursor.moveToFirst();
        int p = cursor.getInt(cursor.getColumnIndex("ep_listened"));
        cursor.close();

        ContentValues values = new ContentValues();
        // 10000 is the same value markWholeChannelListened writes, so getListened reports 100 for
        // a row toggled here.
        values.put("ep_listened", p > 0 ? null : 10000);
        context.getContentResolver().update(DB.Episode.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Brings the main activity forward and then asks the playback service to play the episode by
     * its id as a media id string.
     */
    public static void stream(Activity activity, long id){
        Intent intent = new Intent(activity, Melrolin.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing Melrolin instance to the front instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("a");
        activity.startActivity( intent );

        // The play request is sent after startActivity, whether or not the activity has appeared
        // yet; controller failures are only printed.
        try {
            new MediaControllerCompat(activity, PlaybackService.token).getTransportControls().playFromMediaId(String.valueOf(id), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides setting the disabled flag to 1 or 0, the stored stacktrace and last-check time are
     * cleared in the same update.
     */
    public static void disablePodcast(Context context, boolean disabled, long id){
        ContentValues cv = new ContentValues();
        cv.put("ch_disabled", disabled?1:0);
        cv.putNull("ch_stacktrace");
        cv.putNull("ch_lastcheck");
        context.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Downloading is delegated to ServiceDownload; the "download" extra set to true selects that
     * action for the given id.
     */
    public static void download(Context context, long episodeID){
        Intent intent = new Intent(context, ServiceDownload.class);
        intent.putExtra("id", episodeID);
        intent.putExtra("download", true);
        context.startService(intent);
    }

    /**
     * Collects matching episodes in the background, then asks for confirmation with a count and
     * total size before starting any download.
     */
    public static void bulkDownload(Activity activity, long channelID, long since){
        final ContentResolver cr = activity.getContentResolver();
        final Context context = activity.getApplicationContext();

        new AsyncTask<Void, Void, Void>(){
            // Filled in doInBackground and read in onPostExecute; AsyncTask runs the latter on the
            // main thread after the former finishes.
            private List<Long> episodes = new ArrayList<Long>();
            private long size = 0;

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is shown even when no episode matched, reporting 0 episodes and a
                // size of zero.
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(String.format(context.getString(R.string.Download_x_episodes), episodes.size()) + "\n"+context.getString(R.string.Estimated_size)+": "+ Formatter.formatFileSize(activity, size));

                b.setNegativeButton(activity.getText(android.R.string.cancel), null);
                // Confirming starts one ServiceDownload intent per collected id through download.
                b.setPositiveButton(activity.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for(Long id : episodes){
                            CommonMethods.download(activity.getApplicationContext(), id);
                        }
                    }
                });
                b.create().show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Matches episodes of this channel published at or after since whose ep_queue is
                // null, newest first; for example since = 0 selects every such episode of the
                // channel.
                Cursor cursor = cr.query(DB.Episode.CONTENT_URI, null, "ep_parent = ? AND ep_pubtime >= ? AND ep_queue IS NULL", new String[]{String.valueOf(channelID), String.valueOf(since)}, "ep_pubtime DESC");
                while(cursor.moveToNext())
                {
                    // Sizes are summed as longs so large totals do not overflow an int.
                    this.size += cursor.getLong(cursor.getColumnIndex("ep_size"));
                    episodes.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
                cursor.close();
                return null;
            }
        }.execute();
    }

    /**
     * Sends the same service a "delete" extra instead of "download", together with the id.
     */
    public static void deletePodcast(Context context, long id){
        Intent intent = new Intent(context, ServiceDownload.class);
        intent.putExtra("delete", true);
        intent.putExtra("id", id);
        context.startService(intent);
    }

    /**
     * Adding stamps ep_playlist with the current time in milliseconds; removing sets it to null,
     * the same state deleteFromPlaylist and clearSecondaryPlaylist produce.
     */
    public static void toggleSecondaryQueue(Context context, long episodeID, boolean add){
        ContentValues v = new ContentValues(1);
        if(add){
            v.put("ep_playlist", System.currentTimeMillis());
        }
        else{
            v.putNull("ep_playlist");
        }
        context.getContentResolver().update(DB.Episode.CONTENT_URI, v, "_id = ?", new String[]{String.valueOf(episodeID)});
        // The EventBus notice is posted only on add, never on removal.
        if(add) EventBus.getDefault().post(new Events.EpisodeAddedToStreamPlaylist());
    }

    /**
     * Same as toggleSecondaryQueue with add set to true, but takes a boxed id.
     */
    public static void addToSecondaryQueue(Context context, Long episodeID){
        ContentValues v = new ContentValues();
        v.put("ep_playlist", System.currentTimeMillis());
        context.getContentResolver().update(DB.Episode.CONTENT_URI, v, "_id = ?", new String[]{String.valueOf(episodeID)});
        EventBus.getDefault().post(new Events.EpisodeAddedToStreamPlaylist());
    }

    /**
     * Issues one update per id; an empty array changes nothing.
     */
    public static void deleteFromPlaylist(Context context, long[] array){
        ContentValues v = new ContentValues(1);
        v.putNull("ep_playlist");

        for(int i = 0; i < array.length; i++)
        {
            context.getContentResolver().update(DB.Episode.CONTENT_URI, v, "_id = ?", new String[]{String.valueOf(array[i])});
        }
    }

    /**
     * Returns the named text column of one channel, or an empty string when the channel row is
     * missing or the column is null.
     */
    public static String getChannelTextField(Context context, long id, String columName){
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(DB.Channel.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null);
        String c = "";
        if(cursor.moveToFirst())
        {
            // getColumnIndex returns -1 for a name that is not in the result, so columName must be
            // a real channel column.
            c += cursor.isNull(cursor.getColumnIndex(columName)) ? "" : cursor.getString(cursor.getColumnIndex(columName));
        }
        cursor.close();
        return c;
    }

    /**
     * Deletes the channel only after the user confirms; cancelling or dismissing the dialog leaves
     * it untouched.
     */
    public static void deletePodcastWithDialog(final Activity activity, final long id){
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(R.string.unsubscribe_).setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activity, R.string.unsubscribing, Toast.LENGTH_SHORT).show();
                        // The delete runs on its own thread so the click handler returns at once;
                        // the toast is shown before the delete starts.
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                activity.getContentResolver().delete(DB.Channel.CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
                            }
                        }).start();
                    }
                });
        b.create().show();
    }

    /**
     * Returns the stored listened value divided by 100 with integer division, or 0 when the row is
     * missing.
     */
    public static int getListened(Context context, long id){
        Cursor cursor = context.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"ep_listened"}, "_id = ?", new String[]{String.valueOf(id)}, null);
        int p = 0;
        if(cursor.moveToFirst()){
            p = cursor.getInt(cursor.getColumnIndex("ep_listened"));
        }
        cursor.close();
        // For example, a stored 10000 yields 100 and 4550 yields 45.
        return p/100;
    }

    /**
     * Hands a URL to the system DownloadManager, which exists only after Froyo.
     */
    public static void systemDownload(Uri url, Context context){
        // On Froyo or older only a toast appears, so DownloadManagerCompat is never reached there.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO){
            Toast.makeText(context, R.string.not_available_before_android_2_3, Toast.LENGTH_SHORT).show();
        }
        else{
            DownloadManagerCompat.download(url, context);
        }
    }

    /**
     * With local true, opens the episode in an external audio app; otherwise asks the playback
     * service to play it by media id.
     */
    public static void play(Context context, long id, boolean local){
        if(local){
            Uri uri = null;
            File file = null;
            Cursor cursor = context.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"ep_url", "ep_hash"}, "_id = ?", new String[]{String.valueOf(id)}, null);
            boolean streaming = false;
            if(cursor.moveToFirst()){
                String url = ""+cursor.getString(cursor.getColumnIndex("ep_url"));
                String hash = cursor.getString(cursor.getColumnIndex("ep_hash"));
                // The expected downloaded file is located in the app download directory under a
                // name built from the URL and hash.
                file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(url, hash));
                // A missing file means the episode was not downloaded, so its remote URL is opened
                // instead.
                streaming = !file.exists();
                if( streaming ){
                    uri = Uri.parse(url);
                }
            }
            cursor.close();

            Intent inte = new Intent(android.content.Intent.ACTION_VIEW);
            // NEW_TASK is required because the context may not be an Activity.
            inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A downloaded file is exposed through a FileProvider content URI whose authority is
            // the package name plus ".share.files", which must match the app's declared provider.
            inte.setDataAndType(streaming ? uri : FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".share.files", file), "audio/*");
            // Grants the receiving app read access to the content URI.
            inte.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try{
                context.startActivity(inte);
            }catch(ActivityNotFoundException e){
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            try {
                new MediaControllerCompat(context, PlaybackService.token).getTransportControls().playFromMediaId(String.valueOf(id), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears both the playback position and the listened value of each id, one update per id.
     */
    public static void resetListenedPosition(Context context, long[] ids){
        final ContentValues c = new ContentValues(2);
        c.putNull("ep_position");
        c.putNull("ep_listened");

        for(int i = 0; i < ids.length; i++){
            context.getContentResolver().update(DB.Episode.CONTENT_URI, c, "_id = ?", new String[]{String.valueOf(ids[i])});
        }
    }

    /**
     * Sets ep_listened to 10000 for every episode of the channel on a background thread.
     */
    public static void markWholeChannelListened(final Context context, final long id){
        new Thread(new Runnable(){
            @Override
            public void run() {
                final ContentValues v = new ContentValues();
                v.put("ep_listened", 10000);

                final int affected = context.getContentResolver().update(DB.Episode.CONTENT_URI, v, "ep_parent = ?", new String[]{String.valueOf(id)});
                // The toast is posted to the main looper because this code runs on the worker
                // thread; it reports how many rows the update changed.
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(context, affected+" "+context.getString(R.string.episodes_marked_as_listened), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the channel browser filtered to one channel, passing the currently playing episode id
     * as startID.
     */
    public static void showAllEpisodesForChannel(Activity activity, long id){
        Intent intent = new Intent(activity, ActivityChanBrowser.class);
        intent.putExtra("startID", Playback.currentId());
        intent.setData(DB.Channel.CONTENT_URI);

        // An empty sort order is passed along with the selection and its arguments.
        intent.putExtra("sortorder", "");
        intent.putExtra("selection", "_id = ?");
        intent.putExtra("selectionArgs", new String[]{String.valueOf(id)});
        activity.startActivity(intent);
    }

    /**
     * The external flag is passed through to VideoPlayer unchanged.
     */
    public static void playVideo(Activity activity, Long id, boolean external){
        Intent intent = new Intent(activity, VideoPlayer.class);
        intent.putExtra("id", id);
        intent.putExtra("external", external);
        activity.startActivity(intent);
    }

    /**
     * Clears ep_playlist on every row where it is set, in a single update.
     */
    public static void clearSecondaryPlaylist(Context context){
        final ContentValues v = new ContentValues(1);
        v.putNull("ep_playlist");

        context.getContentResolver().update(DB.Episode.CONTENT_URI,  v, "ep_playlist IS NOT NULL", null);
    }

    /**
     * Keeps the DownloadManager calls in their own class behind the TargetApi annotation;
     * systemDownload calls it only after its version check.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class DownloadManagerCompat{
        static void download(Uri url, Context context){
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(url);
            dm.enqueue(req);
        }
    }

    /**
     * True only when a current session exists and reports itself connected.
     */
    public static boolean isCastConnected(CastContext castManager) {
        final CastSession session = castManager.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }
}
