/*
 * Turns a download request into a Download task: enqueue schedules a one-time WorkManager job with
 * the episode id and an automatic flag, and doWork hands them to downloadEpisode. downloadEpisode
 * reads the episode's url and queue position, puts an unqueued episode into the queue, marks it as
 * waiting and submits the Download to one executor shared by all workers. The actual transfer runs
 * on that executor after the worker has returned.
 */
package com.melrolin.download.worker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.download.Download;
import com.melrolin.settings.PrefUtils;

public class DownloadWorker extends Worker {

	private static final String DOWNLOAD_ID = "id";
	private static final String DOWNLOAD_AUTOMATIC = "automatic";
	/**
	 * Static so every worker submits to the same pool, which keeps running downloads after each
	 * worker ends.
	 */
	private static DownloadThreadPoolExecutor downloadExecutor;

	/**
	 * Synchronized so workers starting at the same time create only one executor; the application
	 * context avoids holding a worker's context.
	 */
	private static synchronized DownloadThreadPoolExecutor getDownloadExecutor(Context context) {
		if (downloadExecutor == null) {
			downloadExecutor = new DownloadThreadPoolExecutor(
					context.getApplicationContext()
			);
		}
		return downloadExecutor;
	}

	public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);

	}


	private void downloadEpisode(long id, boolean automatic) {
		final Cursor c = getApplicationContext().getContentResolver().
				query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null);
		String filename = null;
		String queue = null;
		if (c.moveToFirst()) {
			filename = c.getString(c.getColumnIndex("ep_url"));
			queue = c.getString(c.getColumnIndex("ep_queue"));
		}
		c.close();

		final ContentValues values = new ContentValues();

		// if not queued yet, add it to the queue (at the head if downloads go on top)
		if (TextUtils.isEmpty(queue)) {
			boolean download_top = PrefUtils.getDownloadsTop(getApplicationContext());
			final long min_queue = DatabaseUtils.longForQuery(
					PodProvider.DBHelper.getInstance(getApplicationContext()).getReadableDatabase(),
					String.format("SELECT MIN(%s) FROM %s WHERE %s IS NOT NULL", "ep_queue",
							"episode", "ep_queue"), null);

			// With downloads on top and a positive minimum, the episode goes ahead of the head:
			// minimum 1000000 gives 1000000 - 131072 = 868928. Otherwise the current time is used,
			// which places it after earlier entries.
			values.put("ep_queue", download_top && min_queue > 0 ? min_queue - 128 * 1024 : System.currentTimeMillis());
			values.putNull("ep_playlist");
			values.put("ep_history", System.currentTimeMillis());
		}

		// Set on every request, queued or not, so the episode shows as waiting until the Download
		// updates it.
		values.put("ep_error", getApplicationContext().getString(R.string.dl_waiting));
		getApplicationContext().getContentResolver().update(
				DB.Episode.CONTENT_URI,
				values,
				"_id = ?",
				new String[]{String.valueOf(id)});

		final Download d = new Download(id, filename, automatic, getApplicationContext());
		// execute returns at once, so doWork reports success when the download is handed off, not
		// when it completes.
		getDownloadExecutor(getApplicationContext()).execute(d);
	}

	public static void enqueue(Context context, long eid, boolean automatic) {
		OneTimeWorkRequest downloadWorker =
				new OneTimeWorkRequest.Builder(DownloadWorker.class)
						.setInputData(
								new Data.Builder()
										.putLong(DOWNLOAD_ID, eid)
										.putBoolean(DOWNLOAD_AUTOMATIC, automatic)
										.build()
						)
						.build();

		WorkManager.getInstance(context).enqueue(downloadWorker);
	}

	@NonNull
	@Override
	public Result doWork() {
		long eid = getInputData().getLong(DOWNLOAD_ID, 0);
		// Missing input reads as id 0 and a non-automatic download.
		boolean automatic = getInputData().getBoolean(DOWNLOAD_AUTOMATIC, false);

		try {
			downloadEpisode(eid, automatic);
		} catch (Throwable t) {
			t.printStackTrace();
			return Result.failure();
		}

		return Result.success();
	}
}
