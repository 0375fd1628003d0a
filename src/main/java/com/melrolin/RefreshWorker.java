/*
 * Refreshes podcast feeds in the background and reports progress in an ongoing notification.
 * WorkManager builds RefreshWorker, which returns success at once when its request was created
 * under 30 minutes ago, else hands off to DoWork.work(). work() skips the run when the last
 * successful refresh was under 20 minutes ago, unless sideLoad() was used. It then calls
 * performRunOnThreads, which checks the network, queries the enabled channels, parses each feed on
 * a thread pool and, as each result arrives, updates the progress notification and may post a
 * per-channel notification and start automatic downloads. onStopped raises a volatile flag that
 * makes tasks not yet started return without parsing.
 */
package com.melrolin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.parser.FeedManager;
import com.melrolin.utils.Misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Refresh all podcasts. Can be canceled.
 * Creates a notification with the current status.
 */

public class RefreshWorker extends Worker {
    private static final String TAG = "RefreshWorker";

    private final DoWork dowork;
    private final boolean skipFirstRun;

    public RefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        dowork = new DoWork(context);

        // A missing "created_at" reads as 0, so the difference is huge and the run is never
        // skipped.
        long timeScheduledAt = workerParams.getInputData().getLong("created_at", 0L);
        // 1800000 ms is 30 minutes: a request created 10 minutes ago sets skipFirstRun, one
        // created 40 minutes ago does not.
        skipFirstRun = (System.currentTimeMillis() - timeScheduledAt) < 1800000;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The skip is decided once in the constructor, so the first run after scheduling succeeds
        // without touching the network.
        return skipFirstRun ? ListenableWorker.Result.success() : dowork.work();
    }

    /**
     * Starts a refresh off the main thread: of the channels still waiting for their first refresh
     * when refreshOnlyRequired is true, else of all channels.
     */
    public static void run(Context context, boolean refreshOnlyRequired) {
        Intent intent = new Intent(context, RefreshIntentService.class);
        intent.putExtra(RefreshIntentServiceKt.ACTION_REFRESH_ONLY_REQUIRED, refreshOnlyRequired);
        context.startService(intent);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Only the stop flag and the progress notification are affected; a feed that is already
        // being parsed runs to completion.
        dowork.stop();
    }

    public static class DoWork {
        private static final int NOTIFICATION_ID = 1812;
        private static final String CHANNEL_ID = "Melrolin refresh1";
        /**
         * 20 minutes in milliseconds (1,200,000), the minimum gap work() enforces between
         * non-sideLoad refreshes.
         */
        private static final long TO_FAST = 20 /*min*/ * 60 * 1000;
        /**
         * Clamps the pool to 2..4 threads: 1 core gives 2, 3 cores give 3, 8 cores give 4.
         */
        private static final int NUMBER_OF_THREADS = Math.max(Math.min(4, Runtime.getRuntime().availableProcessors()), 2);
        private Context context;

        /**
         * Volatile because pool threads read it while onStopped sets it from another thread.
         */
        private volatile boolean mStopFlag = false;
        private boolean mIsRunning = false;
        private NotificationCompat.Builder mNotificationBuilder;
        private Notification mNotification;
        private NotificationManager mNotificationManager;

        //transient attributes
        private boolean mRefreshPendingOnly;
        /**
         * Once set by sideLoad() it stays true for this instance; it bypasses the recent-refresh
         * check, is passed inverted to the networking check, and marks started downloads as not
         * automatic.
         */
        private boolean sideLoad;

        public DoWork(Context context) {
            this.context = context;
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O; on older versions the builder's
            // channel id is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Melrolin refresh";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager notificationManager = Objects.requireNonNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                notificationManager.createNotificationChannel(notificationChannel);
            }

            mNotificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            mNotificationBuilder.setSmallIcon(R.drawable.ic_refresh_white_24dp);
            mNotificationBuilder.setContentTitle(context.getString(R.string.Melrolin_refreshing));
            mNotificationBuilder.setOngoing(true);
            mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // Tapping the progress notification opens the Melrolin activity.
            mNotificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Melrolin.class), PendingIntent.FLAG_UPDATE_CURRENT));
            mNotification = mNotificationBuilder.build();
        }

        /**
         * Starts downloads only when the global auto-download preference is on and the channel's
         * ch_autod is 1. If no channel row matches, _id stays -1 and the flag stays false, so
         * nothing happens; if several rows match, the last one wins.
         */
        private void performAutoDownloads(String feedlink, int newItems, Context mContext) throws Exception {
            if (!Preferences.getAutoDownload(mContext))
                return;

            Cursor c = mContext.getContentResolver().query(
                    DB.Channel.CONTENT_URI, new String[]{"ch_autod", "_id"}, "ch_feedlink = ?", new String[]{feedlink}, null);
            boolean enableAutomaticDownloads = false;
            long _id = -1;
            while (c.moveToNext()) {
                enableAutomaticDownloads = c.getShort(c.getColumnIndex("ch_autod")) == 1;
                _id = c.getLong(c.getColumnIndex("_id"));
            }
            c.close();

            if (!enableAutomaticDownloads) {
                return;
            }

            //dowload some episodes, the youngest
            String limit = "_id DESC LIMIT " + Math.min(5, newItems);
            c = mContext.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"_id"}, "ep_parent = ?", new String[]{_id + ""}, limit);
            while (c.moveToNext()) {
                Intent i = new Intent(mContext, ServiceDownload.class);
                i.putExtra("download", true);
                // Downloads started from a sideLoad refresh are flagged as not automatic.
                i.putExtra("automatic", !sideLoad);
                i.putExtra("id", c.getLong(c.getColumnIndex("_id")));
                ContextCompat.startForegroundService(mContext, i);
            }
            c.close();
        }

        /**
         * Posts a "new podcasts" notification only when both the global preference and the
         * channel's ch_notif are 1; the title comes from the last matching channel row.
         */
        private void performNotifications(String feedlink, int newItems, Context mContext, Bitmap channelImage) throws Exception {
            if (!Preferences.getNotifications(mContext))
                return;

            Cursor c = mContext.getContentResolver().query(
                    DB.Channel.CONTENT_URI, new String[]{"ch_notif", "ch_title"}, "ch_feedlink = ?", new String[]{feedlink}, null);
            boolean createNotification = false;
            String channeltitle = "";
            while (c.moveToNext()) {
                createNotification = c.getShort(c.getColumnIndex("ch_notif")) == 1;
                channeltitle = c.getString(c.getColumnIndex("ch_title"));
            }
            c.close();

            if (!createNotification) {
                return;
            }

            Intent resultIntent = new Intent(mContext, Melrolin.class);
            resultIntent.setAction("d");

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
            mBuilder.setSmallIcon(android.R.drawable.stat_notify_sync_noanim);

            mBuilder.setLargeIcon(channelImage);

            mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            mBuilder.setSound(Preferences.getSound(mContext), AudioManager.STREAM_NOTIFICATION);
            mBuilder.setTicker(mContext.getString(R.string.New_podcasts));
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(channeltitle);
            mBuilder.setContentText(newItems + " " + mContext.getString(R.string.new_podcasts_available));

            Notification n = mBuilder.build();
            // The id is taken from uptime, so notifications posted at different milliseconds stack
            // rather than replace each other or the progress notification.
            mNotificationManager.notify((int) SystemClock.uptimeMillis(), n);
        }

        /**
         * do the work on a threadpool. Each thread does download one feed.
         *
         * @throws IOException
         */
        private void performRunOnThreads() throws IOException {
            // If either check throws, the exception reaches work(), which returns failure before
            // any notification is shown.
            Misc.hasNetworkOrThrow(context);
            Misc.isNetworkingAllowedOrThrow(context, !sideLoad);

            //show notification start loading
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);

            //remove all flags for episodes
            if (!mRefreshPendingOnly) {
                // A full refresh first resets every episode whose ep_splaylist is 1 back to null.
                ContentValues cv = new ContentValues(1);
                cv.putNull("ep_splaylist");
                context.getContentResolver().update(DB.Episode.CONTENT_URI,
                        cv,
                        "ep_splaylist = ?",
                        new String[]{"1"}
                );

                // clear the error channel memory
                ContentValues cvChannel = new ContentValues(1);
                // Every enabled channel gets ch_lastcheck = -2 before parsing starts.
                cvChannel.put("ch_lastcheck", -2);
                context.getContentResolver().update(DB.Channel.CONTENT_URI,
                        cvChannel,
                        "not ifnull(ch_disabled , 0)", null);
            }

            //order by -> pending channels first | channels without etag last | newest ch_leptime first
            String qSort = String.format("CASE WHEN %s = '%s' THEN 0 ELSE 1 END, CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s DESC",
                    "ch_title", context.getString(R.string.need_refresh),
                    "ch_etag",
                    "ch_leptime"
            );

            Cursor c;
            // Pending-only mode selects enabled channels whose title still equals the need_refresh
            // string, unsorted; a full refresh takes all enabled channels in the qSort order.
            if (mRefreshPendingOnly) {
                String qSelection = "not ifnull(ch_disabled , 0) AND ch_title=? ";
                String[] qSelArray = {context.getString(R.string.need_refresh)};
                c = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, qSelection, qSelArray, null);
            } else {
                String qSelection = "not ifnull(ch_disabled , 0)";
                c = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, qSelection, null, qSort);
            }

            List<String> mFeedlinkArray = new ArrayList<>();
            while (c.moveToNext()) {
                mFeedlinkArray.add(c.getString(c.getColumnIndex("ch_feedlink")));
            }
            c.close();

            // Core and maximum sizes are equal and the queue is unbounded, so every feed is
            // accepted and waits for one of the fixed threads.
            final ThreadPoolExecutor threadpool = new ThreadPoolExecutor(NUMBER_OF_THREADS, NUMBER_OF_THREADS, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            CompletionService<Pair<Integer, String>> mExecutor = new ExecutorCompletionService<>(threadpool);

            for (final String feedlink : mFeedlinkArray) {
                // Each task yields null when a stop was requested or the channel row is gone, else
                // a pair of the new item count and the feed link; an exception from parse comes
                // back through get() in the loop below.
                mExecutor.submit(() -> {
                    if (mStopFlag) {
                        return null;
                    }
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    Cursor c1 = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, "ch_feedlink = ?", new String[]{feedlink}, null);
                    if (!c1.moveToFirst()) {
                        c1.close();
                        return null;
                    }
                    c1.close();

                    int newItems = FeedManager.parse(context, feedlink);
                    return new Pair<>(newItems, feedlink);
                });
            }
            // Already submitted tasks still run; the pool just accepts nothing new and its threads
            // end when the queue is empty.
            threadpool.shutdown();

            int totalNewItems = 0;
            // Exactly one take() per submitted feed, so this loop blocks until every task has
            // finished, in completion order; i counts results, e.g. the third of 10 sets progress
            // 2 of 10.
            for (int i = 0; i < mFeedlinkArray.size(); i++) {
                try {
                    // get() rethrows a task failure as ExecutionException, which the catch below
                    // logs before moving on to the next result.
                    Pair<Integer, String> p = mExecutor.take().get();
                    Bitmap bitmap = null;
                    if (p == null)
                        continue;

                    int newItems = p.first;
                    String feedlink = p.second;

                    // Running sum shown in the notification title, e.g. "refreshing 7 new" after
                    // feeds with 3 and 4 new items.
                    totalNewItems += newItems;

                    Cursor c1 = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, "ch_feedlink = ?", new String[]{feedlink}, null);
                    String imageurl = null;
                    String channeltitle = null;
                    if (c1.moveToFirst()) {
                        imageurl = c1.getString(c1.getColumnIndex("ch_imageurl"));
                        channeltitle = c1.getString(c1.getColumnIndex("ch_title"));
                    }
                    c1.close();
                    boolean needNotifyDownloads = newItems > 0;

                    mNotificationBuilder.setContentTitle(context.getText(R.string.Melrolin_refreshing)
                            + (totalNewItems > 0 ? (" " + totalNewItems + " " + context.getString(R.string.new_)) : ""));

                    if (!TextUtils.isEmpty(imageurl)) {
                        // The cached channel image is looked up by the image URL's hashCode plus
                        // ".png" in the external cache directory.
                        File picturefile = new File(context.getExternalCacheDir(), String.valueOf(imageurl.hashCode()) + ".png");
                        bitmap = Misc.decodeInSampleSize(picturefile.getAbsolutePath(), 120);
                        mNotificationBuilder.setLargeIcon(bitmap);
                    }

                    mNotificationBuilder.setProgress(mFeedlinkArray.size(), i, false);
                    mNotificationBuilder.setContentText(channeltitle);
                    mNotification = mNotificationBuilder.build();

                    // After stop() the notification is not posted again, so the cancel in stop()
                    // stays in effect.
                    if (!mStopFlag) {
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    }

                    // Pending-only refreshes never post channel notifications or start downloads,
                    // even for feeds with new items.
                    if (needNotifyDownloads && !mRefreshPendingOnly) {
                        performNotifications(feedlink, newItems, context, bitmap);
                        performAutoDownloads(feedlink, newItems, context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sets the instance-wide sideLoad flag and the mode, then runs synchronously on the
         * caller's thread.
         */
        public ListenableWorker.Result sideLoad(boolean refreshPendingOnly) {
            sideLoad = true;
            mRefreshPendingOnly = refreshPendingOnly;
            return work();
        }

        /**
         * Called through onStopped; the running loop keeps collecting results but no longer posts
         * the progress notification.
         */
        public void stop() {
            mStopFlag = true;
            mIsRunning = false;
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

        public ListenableWorker.Result work() {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lrs = mPrefs.getLong("lastrefresh", 0);
            long cTime = System.currentTimeMillis();
            // Recent means under 20 minutes ago and not in the future: lrs five minutes back skips
            // the run, while an lrs ahead of the clock (the clock moved backwards) lets it run.
            boolean recentRefresh = (cTime - lrs < TO_FAST && lrs <= cTime);
            if (!sideLoad && recentRefresh) {
                return ListenableWorker.Result.success();
            }
            try {
                mIsRunning = true;
                performRunOnThreads();
                mIsRunning = false;
                mNotificationManager.cancel(NOTIFICATION_ID);
                // Records the start time of this run, and only after success, so a failed run
                // never delays the next one.
                mPrefs.edit().putLong("lastrefresh", cTime).apply();
            } catch (Exception x) {
                x.printStackTrace();
                mIsRunning = false;
                mNotificationManager.cancel(NOTIFICATION_ID);
                // Any exception, including the network checks, ends as failure with the progress
                // notification removed.
                return ListenableWorker.Result.failure();
            }
            return ListenableWorker.Result.success();
        }
    }
}
