/*
 * Removes a downloaded episode in the background: enqueue schedules a one-time WorkManager job
 * carrying the episode id, and doWork passes that id to deleteDownload. deleteDownload stops
 * playback if the episode is playing, reads its url and hash, takes it out of queue and playlist,
 * and deletes the local file named from those two values. It also clears the last-played
 * preference when it points at that episode.
 */
package com.melrolin.download.worker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrolin.App;
import com.melrolin.database.DB;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.Misc;

import java.io.File;

public class DeleteDownloadWorker extends Worker {

	private static final String DOWNLOAD_ID = "id";

	public DeleteDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	private void deleteDownload(long id) {
		// stop playback if currently playing podcast is deleted
		if (Playback.currentId() == id) {
			// A failure to reach the playback service is only printed, so the database and file
			// cleanup still run.
			try {
                MediaControllerCompat controller = new MediaControllerCompat(getApplicationContext(), PlaybackService.token);
                final MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                controls.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final Cursor c = getApplicationContext().getContentResolver().query(DB.Episode.CONTENT_URI,
				null, "_id = ?", new String[]{String.valueOf(id)}, null);
		String filename = null;
		String hash = null;
		// Should several rows match, the last one's values are kept; with no row both stay null.
		while (c.moveToNext()) {
			filename = c.getString(c.getColumnIndex("ep_url"));
			hash = c.getString(c.getColumnIndex("ep_hash"));

		}
		c.close();

		// Nulling these columns removes the episode from the queue and playlist.
		final ContentValues values = new ContentValues();
		values.putNull("ep_queue");
		values.putNull("ep_playlist");

		getApplicationContext().getContentResolver().update(DB.Episode.CONTENT_URI, values,
				"_id = ?", new String[]{String.valueOf(id)});

		// The path is the download directory plus a name built from the url and hash; the result
		// of delete is ignored, so an already missing file does not stop the remaining steps.
		final File file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(filename, hash));
		file.delete();

		// forget the last played episode if it is the deleted one
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getLong("lastplayed", -1) == id) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("lastplayed").apply();
		}
	}

	public static void enqueue(Context context, long eid) {
		OneTimeWorkRequest downloadWorker =
				new OneTimeWorkRequest.Builder(DeleteDownloadWorker.class)
     				.setInputData(
     						new Data.Builder()
								.putLong(DOWNLOAD_ID, eid)
								.build()
     				)
					.build();

		WorkManager.getInstance(context).enqueue(downloadWorker);
	}

	@NonNull
	@Override
	public Result doWork() {
		// A missing id reads as 0.
		long eid = getInputData().getLong(DOWNLOAD_ID, 0);

		try {
			deleteDownload(eid);
		} catch (Throwable t) {
			t.printStackTrace();
			return Result.failure();
		}

		return Result.success();
	}
}
