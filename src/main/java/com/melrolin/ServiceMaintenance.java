package com.melrolin;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This services polls the content provider and deletes images, that were cached,
 * but are not needed any more
 */
public class ServiceMaintenance extends Service {
	private static final String NOMEDIAFILE = ".nomedia";

	private class DoMaintenance extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			maintenance();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stopSelf();
		}

	}

	/**
	 * Runs on the AsyncTask thread. It deletes downloads that map to no episode and cache files
	 * that no channel image needs.
	 */
	private void maintenance() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		final long time = System.currentTimeMillis();

		//create nomedia file in the cache dir
		if (getExternalCacheDir() != null) {
			File nomediafile = new File(getExternalCacheDir(), NOMEDIAFILE);
			if (!nomediafile.exists()) {
				try {
					nomediafile.createNewFile();
				} catch (IOException ignored) {
					//no permissions? i don't care
				}
			}
		}

		//list existing download files
		File[] existingDownloads = App.getInstance().getDownloadDir() != null
				? App.getInstance().getDownloadDir().listFiles((file, name) -> !name.equals(NOMEDIAFILE))
				: null;

		// Null when the download directory is missing or cannot be listed; the marker and the
		// orphan sweep are then skipped.
		if (existingDownloads != null) {
			//empty media file - we're don't want to have music files in this folder
			File nomediafile = new File(App.getInstance().getDownloadDir(), NOMEDIAFILE);
			if (!nomediafile.exists()) {
				try {
					nomediafile.createNewFile();
				} catch (IOException x) {
					//no fatal
				}
			}

			//delete files that don't belong to any episode
			for (File f : existingDownloads) {
				// Every entry shares one parent, so the first file decides. A wrong directory name
				// throws before anything in it is deleted.
				if (!f.getParentFile().getName().equals("MelrolinDownloads")) {
					// just to be sure we don't delete some important files
					throw new RuntimeException("Unknown error. Try reinstall the app." +
							ServiceMaintenance.class.getName()
					);
				}

				long downloadedFile = Misc.mapFiletoID(getApplicationContext(), f.getName());
				// -1 means no episode owns this file name.
				if (downloadedFile == -1) {
					f.delete();
				}
			}
		}

		//Delete old images
		File[] existingImages = getExternalCacheDir() != null
				? getExternalCacheDir().listFiles()
				: null;

		//Get imageurl from the database
		Set<String> urls = new HashSet<>();
		// Kept so the image sweep below does not delete the marker created above.
		urls.add(NOMEDIAFILE);
		Cursor c = getContentResolver().query(DB.Channel.CONTENT_URI, new String[]{"ch_imageurl"}, null, null, null);
		while (c.moveToNext()) {
			String imageurl = c.getString(0);

			//Use the hascode
			if (!TextUtils.isEmpty(imageurl)) {
				// Must match the name RefreshWorker uses for cached channel images.
				urls.add(imageurl.hashCode() + ".png");
			}
		}
		c.close();

		//Remove not existing images
		if (existingImages != null) {
			for (File f : existingImages) {
				if (!urls.contains(f.getName())) {
					f.delete();
				}
			}
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start of this service instance launches the task; later starts are
		// ignored until stopSelf() ends it.
		if (startId == 1) {
			new DoMaintenance().execute();
		}
		return START_NOT_STICKY;
	}


}
