/*
 * Plays one episode's video, either in a view inside this activity or by handing it to another
 * app, and records how far the viewer got. onCreate reads the episode id and the "external" flag
 * from the launching intent, creates a Wi-Fi lock, asks the audio playback session to stop, and
 * starts DataLoader. DataLoader reads the episode's URL, hash and saved position off the main
 * thread. It picks the downloaded file if one exists and the remote URL otherwise, takes the Wi-Fi
 * lock only for the remote case, then calls play. Positions are saved when the view pauses, when
 * the video completes and when the activity pauses.
 */
package com.melrolin.media;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.io.File;

public class VideoPlayer extends AppCompatActivity {

    /**
     * Set up in play; savePosition and onPause read its position and duration.
     */
    private ModifiedVideoView mVideoView;
    /**
     * Created in onCreate, acquired only when streaming, released in onDestroy if held.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Shown by DataLoader before the query; dismissed once the media is prepared or when the
     * activity is destroyed.
     */
    private ProgressDialog mProgressDialog;
    private MediaController mController;
    /**
     * When true, play hands the URI to another app and the view is never used.
     */
    private boolean mPlayInExternal;
    /**
     * Episode row id from the "id" extra, -1 when absent; every query and update selects on it
     * with "_id = ?".
     */
    private long mID;

    /**
     * seekTo is the saved position in milliseconds, applied only after the media is prepared.
     */
    private void play(Uri uri, final int seekTo) {

        if (mPlayInExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if ("file".equals(uri.getScheme())) {
                // Android 7 and later refuse a file:// link handed to another app: a downloaded
                // file goes out as a content URI, as audio files do.
                uri = FileProvider.getUriForFile(this, getPackageName() + ".share.files", new File(uri.getPath()));
                // Without this flag the receiving app could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, "video/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Finishes whether or not another app was found, since this activity has nothing to
            // show in external mode.
            finish();
            return;
        }

        mVideoView.setKeepScreenOn(true);
        mVideoView.setVideoURI(uri);
        // Returning true tells the player the error was handled here; the player is reset, and the
        // activity closes after the toast.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                mp.reset();
                Toast.makeText(VideoPlayer.this, R.string.mediafile_could_not_be_played, Toast.LENGTH_LONG).show();
                finish();
                return true;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Saving the full duration marks the episode finished: a duration of 60000 gives
                // ep_listened = 60000 / 60000 * 10000 = 10000.
                savePosition(mp.getDuration());
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // The dialog may already be gone, so it is dismissed only while showing.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // The seek comes before start so playback resumes at the saved point; a saved 0
                // starts from the beginning.
                mVideoView.seekTo(seekTo);

                // A buffering-start code shows a toast, buffering-end is ignored, and every code
                // is reported as handled.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    private final int MEDIA_INFO_BUFFERING_START = 701;
                    private final int MEDIA_INFO_BUFFERING_END = 702;

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {

                        switch (what) {

                            case MEDIA_INFO_BUFFERING_START:
                                Toast.makeText(getApplicationContext(), R.string.buffering, Toast.LENGTH_SHORT).show();
                                break;

                            case MEDIA_INFO_BUFFERING_END:
                                break;
                        }
                        return true;
                    }
                });

                // Registered only after preparation, so pausing always saves a position from
                // prepared media; onPlay does nothing.
                mVideoView.setPlayPauseListener(new ModifiedVideoView.PlayPauseListener() {

                    @Override
                    public void onPlay() {
                    }

                    @Override
                    public void onPause() {
                        savePosition(mVideoView.getCurrentPosition());
                    }
                });

                mVideoView.requestFocus();
                mVideoView.start();

                mController = new MediaController(VideoPlayer.this);
                mController.setPrevNextListeners(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                mController.setAnchorView(mVideoView);
                mVideoView.setMediaController(mController);
            }
        });
    }

    /**
     * Returns without saving while the duration is unknown (0 or negative). Otherwise a worker
     * thread stores the position, the current wall-clock time as history, and progress in
     * hundredths of a percent: 30000 of 120000 ms gives 0.25 * 10000 = 2500.
     */
    private void savePosition(int position) {

        // Read here, on the calling thread, so the worker uses only captured values.
        final int duration = mVideoView.getDuration();
        if (duration <= 0) {
            return;
        }

        new Thread(new Runnable() {

        @Override
        public void run() {

            ContentValues values = new ContentValues();
            values.put("ep_position", position);
            values.put("ep_history", System.currentTimeMillis());
            // The cast truncates, so 1/3 of the way gives 3333.
            values.put("ep_listened", (int) (((double) position / duration) * 10000));
            getContentResolver().update(DB.Episode.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(mID)});
            }
        }).start();
    }

    /**
     * Runs once from onCreate; its fields carry the query results from doInBackground to
     * onPostExecute.
     */
    private class DataLoader extends AsyncTask<Void, Void, Void> {

        private Uri uri;
        private int seekTo;
        private boolean stream;

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(VideoPlayer.this, null, getString(R.string.preparing));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Cursor cursor = getContentResolver().query(
                    DB.Episode.CONTENT_URI, null, "_id = ?",
                    new String[]{String.valueOf(mID)}, null);
            cursor.moveToNext();
            String url = cursor.getString(cursor.getColumnIndex("ep_url"));
            String hash = cursor.getString(cursor.getColumnIndex("ep_hash"));
            seekTo = cursor.getInt(cursor.getColumnIndex("ep_position"));

            // The local copy's name is derived from the episode URL and hash inside the download
            // directory.
            File file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(url, hash));
            // stream becomes true when no local file exists; for example, with the file present
            // stream is false and a file URI is used.
            if (!(stream = !file.exists())) {
                uri = Uri.fromFile(file);
            } else {
                uri = Uri.parse(url);
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Only streaming needs Wi-Fi kept awake, and the lock is acquired only if not already
            // held.
            if (stream) {
                if (mWifiLock != null && !mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            }
            // Runs on the main thread, where play touches the view.
            play(uri, seekTo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mVideoView = findViewById(R.id.videoView1);
        mID = getIntent().getLongExtra("id", -1);
        mPlayInExternal = getIntent().getBooleanExtra("external", false);
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Created but not acquired here; DataLoader acquires it only for streams.
        mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");

        try {
            // Stops audio playback so it does not overlap the video; any failure is only printed,
            // so loading still goes ahead.
            new MediaControllerCompat(getApplicationContext(), PlaybackService.token).getTransportControls().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new DataLoader().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        // Covers destruction before the media was prepared, while the dialog is still up.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Stores the position whenever the activity leaves the foreground, including just
            // before it finishes, once the media has been prepared.
            savePosition(mVideoView.getCurrentPosition());
        }
    }
}
