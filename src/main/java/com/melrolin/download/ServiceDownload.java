/*
 * Runs podcast episode downloads in a started Android service that keeps a foreground progress
 * notification, a partial wake lock and a Wi-Fi lock while it works. onStartCommand reads the
 * intent extras, does the foreground and notification setup on the main thread, then posts the
 * stop, stop-all, delete or download work to one background handler thread, so commands run one at
 * a time in arrival order. Downloads run on a two-thread pool that tracks each queued or running
 * task in a map keyed by episode id. The static ongoingDownloads flag and that map are shared by
 * the command thread, the download threads and the main-thread progress poster. When the map
 * empties, stopWhenIdle stops the service through stopSelfResult.
 */
package com.melrolin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.melrolin.App;
import com.melrolin.Melrolin;
import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.Misc;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceDownload extends Service {
    /**
     * Used both to register the channel and to build every notification, so the two must match.
     */
    private static final String CHANNEL_ID = "melrolin-downloads1";
    /**
     * Action sent back to this service by the notification's pause button; onStartCommand treats
     * it as stop-all and skips the id check for it.
     */
    public static final String ACTION_STOP_ALL = "sa";
    /**
     * One id for startForeground and every notify call, so each update replaces the same
     * foreground notification.
     */
    private final int NOTIFICATION = 20790;
    private Handler mHandler;
    private Notification mNotification;
    /**
     * Coalesces title updates: each download command cancels the pending post and schedules a new
     * one a second later.
     */
    private android.os.Handler mNotificationThrottler;
    private NotificationManager mNotificationManager;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private DownloadThreadPoolExecutor mDownloadExecutor;
    /**
     * Executes commands serially off the main thread; it is volatile because download threads read
     * it in afterExecute.
     */
    private volatile android.os.Handler mSecondHandler;
    private volatile android.os.Looper mSecondLooper;
    /**
     * Start id of the latest command the command thread has finished. stopSelfResult uses it and
     * refuses to stop while a newer command has been delivered.
     */
    private volatile int mLastHandledStartId;
    private NotificationCompat.Builder mNotificationBuilder;
    public volatile static boolean ongoingDownloads = false;

    /**
     * Core and maximum pool size, so at most two downloads run at once and the rest wait in the
     * queue.
     */
    private static final int NUMBER_OF_THREADS = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public ServiceDownload() {
        super();
    }

    /**
     * The isHeld checks keep the reference-counted locks at one hold each, so the single release
     * in releaseWakeLock frees them.
     */
    private synchronized void aquireWakeLock() {
        if (null != this.mWakeLock && !this.mWakeLock.isHeld()) {
            this.mWakeLock.acquire();
        }
        if (null != this.mWifiLock && !this.mWifiLock.isHeld()) {
            this.mWifiLock.acquire();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the main thread, so the progress poster runs there.
        this.mHandler = new Handler();
        this.mNotificationThrottler = new android.os.Handler();
        this.mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PowerManager powerManager = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        this.mWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, ServiceDownload.class.getName());

        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");

        // Notification channels exist only from API 26. Low importance keeps the progress
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Melrolin download",
                    NotificationManager.IMPORTANCE_LOW
            );
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager =
                    (NotificationManager)
                            Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE));

            notificationManager.createNotificationChannel(mChannel);
        }

        mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        mNotificationBuilder.setOngoing(true);
        // This PendingIntent carries no id extra, so the resulting command has id -1 and relies on
        // the stop-all exception in onStartCommand.
        mNotificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.pause_downloads),
                PendingIntent.getService(this,
                        0,
                        new Intent(ACTION_STOP_ALL, null, this , ServiceDownload.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mNotificationBuilder.setTicker(getString(R.string.Downloading));
        Intent notificationIntent = new Intent("c", null, this, Melrolin.class);

        mNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // This first build is what startForeground shows until a download command updates the
        // title.
        this.mNotification = mNotificationBuilder.build();

        // getLooper waits until the started thread has a looper, so the handler below is ready for
        // commands.
        HandlerThread thread = new HandlerThread("downloadservice", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mSecondLooper = thread.getLooper();
        mSecondHandler = new Handler(mSecondLooper);

        mDownloadExecutor = new DownloadThreadPoolExecutor();

        // If no download command has set ongoingDownloads by the time this first runs, the poster
        // returns without reposting and stays stopped until the next download command restarts it.
        this.mHandler.postDelayed(this.mNotificationProgressPoster, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag keeps an already running progress poster from rescheduling itself.
        ongoingDownloads = false;
        this.mHandler.removeCallbacks(this.mNotificationProgressPoster);

        this.mNotificationThrottler.removeCallbacksAndMessages(null);
        this.mNotificationManager.cancelAll();

        // Release the wake lock before stopping the service
        this.releaseWakeLock();

        if (null != this.mDownloadExecutor) {
            // Interrupts running download threads and drops queued tasks.
            this.mDownloadExecutor.shutdownNow();
        }

        // Any commands still queued on the command thread are dropped.
        this.mSecondLooper.quit();
    }

    private synchronized void releaseWakeLock() {
        if (null != this.mWakeLock && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }
        if (null != this.mWifiLock && this.mWifiLock.isHeld()) {
            this.mWifiLock.release();
        }
    }

    /**
     * Stops playback first when the deleted episode is current, then cancels its download, takes
     * it out of the queue and playlist, deletes its file and forgets it as last played.
     */
    private void deleteDownload(long id, Context ctx) {
        if (id == Playback.currentId()) {
                // stop playback of the episode that is about to be deleted
                try {
                    new MediaControllerCompat(ctx, PlaybackService.token).getTransportControls().stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        com.melrolin.download.Download download = mDownloadExecutor.getDownload(id);
        if (download != null)
            download.cancel();

        String url = null;
        String hash = null;

        Cursor cursor = getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[] { String.valueOf(id)}, null);

        // The filter is on _id, so this reads at most one row; with no row, url and hash stay null
        // when passed to Misc.makeFileName.
        while (cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("ep_url"));
            hash = cursor.getString(cursor.getColumnIndex("ep_hash"));
        }

        cursor.close();

        ContentValues values = new ContentValues();

        values.putNull("ep_queue");
        values.putNull("ep_playlist");

        getContentResolver().update(DB.Episode.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id)});

        // The result of delete is ignored, so a missing file is not reported.
        File f = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(url, hash));
        f.delete();

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (p.getLong("lastplayed",-1) == id)
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("lastplayed").apply();
    }

    /**
     * Queues a download unless one for the same URL is already tracked, and gives the episode a
     * queue position if it has none.
     */
    private void downloadEpisode(long id, boolean auto) {
        String urlString = null;
        String queue = null;

        Cursor cursor = getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[] { String.valueOf(id)}, null);
        if (cursor.moveToFirst()) {
            urlString = cursor.getString(cursor.getColumnIndex("ep_url"));
            queue = cursor.getString(cursor.getColumnIndex("ep_queue"));
        }
        cursor.close();

        if (!this.mDownloadExecutor.isActiveOrPending(urlString)) {
            ContentValues values = new ContentValues();

            // Episodes already in the queue keep their position; only new entries get a position
            // and a history time.
            if (TextUtils.isEmpty(queue)) {
                boolean top = Preferences.getDownloadsTop(getApplicationContext());

                PodProvider.DBHelper db = PodProvider.DBHelper.getInstance(getApplicationContext());
                long date = DatabaseUtils.longForQuery(db.getReadableDatabase(), String.format("SELECT MIN(%s) FROM %s WHERE %s IS NOT NULL",
                        "ep_queue", "episode", "ep_queue"), null);

                // put the new download ahead of the queue if requested, otherwise at its end
                date = (top && date > 0) ? date - 128 * 1024 : System.currentTimeMillis();

                values.put("ep_queue", date);
                values.putNull("ep_playlist");
                values.put("ep_history", System.currentTimeMillis());
            }

            // Every accepted download, queued before or not, shows the waiting text until the
            // download changes it.
            values.put("ep_error", getString(R.string.dl_waiting));
            getContentResolver().update(DB.Episode.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id)});

            com.melrolin.download.Download download = new com.melrolin.download.Download(id, urlString, auto, getApplicationContext());

            this.mDownloadExecutor.execute(download);

            // The title count comes from the executor map, which already includes the task
            // executed just above.
            this.mNotificationBuilder.setContentTitle(String.format(getString(R.string.Downloading_x_podcasts), this.mDownloadExecutor.sizeOfActiveOrPending()));
            this.mNotification = this.mNotificationBuilder.build();
            this.mNotificationThrottler.removeCallbacks(this.postNotification);
            this.mNotificationThrottler.postDelayed(this.postNotification, 1000);
        }
    }

    /**
     * Does nothing when the id is not tracked. The map entry is removed by afterExecute once the
     * task's run ends, not here.
     */
    private void stopDownload(long id) {
        com.melrolin.download.Download download = mDownloadExecutor.getDownload(id);

        if (download == null)
            return;

        download.cancel();
    }

    private void stopAllDownloads() {
        // ConcurrentHashMap iteration tolerates tasks being removed by finishing download threads
        // during this loop.
        for (final com.melrolin.download.Download task : this.mDownloadExecutor.getAllDownloads().values()) {
            task.cancel();
        }
    }

    private Runnable postNotification = new Runnable() {
        @Override
        public void run() {
            ServiceDownload.this.mNotificationManager.notify(ServiceDownload.this.NOTIFICATION,
                    ServiceDownload.this.mNotification);
        }
    };

    /**
     * Runs every two seconds on the main thread while downloads are ongoing. Example: tasks of
     * 10,000,000 and 30,000,000 bytes with 25,000,000 downloaded in total show a bar at 25,000,000
     * of 40,000,000.
     */
    private Runnable mNotificationProgressPoster = new Runnable() {
        @Override
        public void run() {
            // only update notification progress if there are downloads
            if (!ongoingDownloads) {
                // stop rescheduling this runnable
                return;
            }

            long totalSize = 0;
            long totalDownloaded = 0;

            Map<Long, Download> m = mDownloadExecutor.getAllDownloads();
            for (Download d: m.values()) {
                totalSize += d.getContentLength();
                totalDownloaded += d.getDownloadedBytes();
            }

            NotificationCompat.Builder b = ServiceDownload.this.mNotificationBuilder;
            b.setContentTitle(String.format(getResources().getString(R.string.Downloading_x_podcasts), mDownloadExecutor.sizeOfActiveOrPending()));
            b.setProgress((int)totalSize, (int)totalDownloaded, false);
            Notification not = b.build();
            mNotificationManager.notify(NOTIFICATION, not);
            mHandler.postDelayed(this, 2000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing id reads as -1, which is rejected below unless the command is stop-all.
        final long id = intent.getLongExtra("id", -1);
        final boolean stopAll = ACTION_STOP_ALL.equals(intent.getAction());
        final boolean auto = intent.getBooleanExtra("automatic", false);
        final boolean stop = intent.getBooleanExtra("stop", false);
        final boolean delete = intent.getBooleanExtra("delete", false);
        final boolean download = intent.getBooleanExtra("download", false);


        if (id < 0 && !stopAll) {
            // Thrown on the main thread, this exception is uncaught and ends the app's process.
            throw new IllegalArgumentException();
        }

        // Done on the main thread before the work is queued, so the service is in the foreground
        // at once. Removing the poster first leaves only one instance scheduled.
        if (download) {
            this.aquireWakeLock();
            this.startForeground(NOTIFICATION, mNotification);
            ongoingDownloads = true;
            this.mHandler.removeCallbacks(this.mNotificationProgressPoster);
            this.mHandler.postDelayed(this.mNotificationProgressPoster, 1000);
        }

        // If several flags are set, only the first match runs, in the order stop, stop-all,
        // delete, download.
        mSecondHandler.post(() -> {
            if (stop) {
                stopDownload(id);
            } else if (stopAll) {
                stopAllDownloads();
            } else if (delete) {
                deleteDownload(id, getApplicationContext());
            } else if (download) {
                downloadEpisode(id, auto);
            }
            mLastHandledStartId = startId;
            stopWhenIdle();
        });


        // The system will not recreate the service after killing it, so downloads cut off this way
        // are not resumed here.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the command thread. Once no download is active or pending, the service leaves the
     * foreground and stops, but only if every start command was handled.
     */
    private void stopWhenIdle() {
        // Example: if commands 5 and 6 were both delivered, stopSelfResult(5) returns false after
        // command 5 because 6 is newer, and the call after 6 stops the service. The
        // ongoingDownloads test means a service started only by stop or delete commands is not
        // stopped here.
        if (ongoingDownloads && mDownloadExecutor.sizeOfActiveOrPending() == 0
                && stopSelfResult(mLastHandledStartId)) {
            ongoingDownloads = false;
            stopForeground(true);
        }
    }

    /**
     * The map holds every task from execute until its run ends in afterExecute, so it counts
     * queued and running downloads together.
     */
    private class DownloadThreadPoolExecutor extends ThreadPoolExecutor {
        private Map<Long, Download> mActiveDownloads = new ConcurrentHashMap<>();

        public DownloadThreadPoolExecutor() {
            // The queue is unbounded, so DiscardPolicy only takes effect for tasks executed after
            // shutdown.
            super(NUMBER_OF_THREADS,
                    NUMBER_OF_THREADS,
                    1,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setName("dl-thread" + t.getId());
                            t.setPriority(Thread.MIN_PRIORITY);
                            return t;
                        }
                    },
                    new ThreadPoolExecutor.DiscardPolicy());
        }

        /**
         * Runs on the download thread after each task ends; once the map is empty a check is posted
         * to the command thread, which stops the service only if every start command was handled.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Removing the entry before the size check keeps the finishing task from counting
            // itself as still active.
            Download d = (Download) r;
            this.mActiveDownloads.remove(d.id);
            if (this.sizeOfActiveOrPending() == 0) {
                ServiceDownload.this.mSecondHandler.post(ServiceDownload.this::stopWhenIdle);
            }
            super.afterExecute(r, t);
        }

        @Override
        public void execute(Runnable command) {
            Download d = (Download) command;
            // The entry goes in before the task is handed to the pool, so a fast task cannot reach
            // afterExecute first and leave a stale entry. A second task with the same id replaces
            // the first in the map.
            this.mActiveDownloads.put(d.id, d);
            super.execute(command);
        }

        public Map<Long, Download> getAllDownloads() {
            // The live map is returned, so callers see entries added and removed concurrently.
            return this.mActiveDownloads;
        }

        // returns null if doesn't exist
        public Download getDownload(long id) {
            return this.mActiveDownloads.get(id);
        }

        /**
         * Duplicates are found by URL with a linear scan over the tracked tasks, not by episode
         * id.
         */
        public boolean isActiveOrPending(String url) {
            for (Download d : this.mActiveDownloads.values()) {
                if (d.downloadURL.equals(url))
                    return true;
            }
            return false;
        }

        public int sizeOfActiveOrPending() {
            return this.mActiveDownloads.size();
        }
    }
}
