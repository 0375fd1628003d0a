/*
 * Moves data from the classic app's database into the current one, or subscribes to default feeds
 * when no classic database exists. It copies channels, then joins enclosures with entries to build
 * episode rows. Each legacy download whose file name matches its URL hash is moved to the current
 * download folder under a new name. Progress text goes to the callback throughout, and afterwards
 * the legacy folders, the old database, its journal and the external cache are cleared. Both paths
 * return false.
 */
package com.melrolin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melrolin.database.PodProvider;
import com.melrolin.utils.Misc;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class Bridge extends AbstractBridge
{

	public Bridge(Context context)
	{
		super(context);
	}

	@Override
	public boolean importFromClassic(ImportCallback callback) throws Exception
	{
		ContentResolver resolver = mContext.getContentResolver();

		SQLiteDatabase db = PodProvider.DBHelper.getInstance(getApplicationContext()).getWritableDatabase();

		File file = getClassicVersionDatabaseFile(mContext);

		if (!file.exists())
		{
			// without a classic version database, subscribe to the defaults
			subscribeDefaults();
		}
		else
		{
			// Opened with flags 0; the finally block closes it even if copying throws.
			SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
			boolean keepLegacyDownloads = false;
			try
			{

			Cursor c1 = oldDb.rawQuery("SELECT _id, ch_feedlink, ch_title, ch_description, ch_imageurl from channel", null);

			while (c1.moveToNext())
			{
				ContentValues values = new ContentValues();

				// Keeping the old _id preserves the channel ids that the episodes' ep_parent
				// values point to.
				values.put("_id", c1.getString(0));
				values.put("ch_feedlink", c1.getString(1));
				values.put("ch_title", c1.getString(2));
				values.put("ch_description", c1.getString(3));
				values.put("ch_imageurl", c1.getString(4));

				// CONFLICT_IGNORE skips rows that clash with existing ones, so a repeated import
				// does not duplicate channels.
				db.insertWithOnConflict("channel", null, values, SQLiteDatabase.CONFLICT_IGNORE);

				callback.progress(c1.getString(2));


			}

			c1.close();

			// listFiles gives null for a missing or unreadable folder, and that is treated as
			// empty.
			File[] files = App.LEGACY_DOWNLOAD_DIR.listFiles();

			if (files == null)
				files = new File[] {};

			Set<String> downloadFiles = new HashSet<>(files.length);

			for (File f : files)
				downloadFiles.add(f.getName());


			// Returns one row per enclosure together with its entry's fields; ent_parent is the
			// channel _id copied above.
			Cursor c2 = oldDb.rawQuery("SELECT ent_parent, ent_title, ent_description, ent_pubtime, ent_guid, enc_url, enc_type, enc_size, enc_position, enc_listened, enc_dlt from enclosure as enc join entry as e on enc.enc_parent = e._id", null);

			callback.progress(mContext.getString(R.string.importing_data_please_wait));

			// All episode inserts share one transaction, which is committed after the old database
			// is closed.
			db.beginTransaction();
			
			while (c2.moveToNext())
			{
				ContentValues values = new ContentValues();
				values.put("ep_parent", c2.getString(0));
				values.put("ep_title", c2.getString(1));
				values.put("ep_description", c2.getString(2));
				values.put("ep_pubtime", c2.getString(3));
				values.put("ep_hash", c2.getString(4));
				values.put("ep_url", c2.getString(5));
				values.put("ep_type", c2.getString(6));
				values.put("ep_size", c2.getString(7));
				values.put("ep_position", c2.getString(8));
				values.put("ep_listened", c2.getString(9));
				// History and queue both take the old enc_dlt value.
				values.put("ep_history", c2.getString(10));
				values.put("ep_queue", c2.getString(10));
				// Gives 1 when the MIME type contains "video" in any letter case: "video/mp4"
				// gives 1, while "audio/mpeg" or a null type gives 0.
				values.put("ep_isvideo", !TextUtils.isEmpty(c2.getString(6)) && c2.getString(6).toLowerCase().contains("video") ? 1 : 0);

				db.insertWithOnConflict("episode", null, values, SQLiteDatabase.CONFLICT_IGNORE);

				// Legacy downloads were named by the hash code of the URL string. A null URL
				// becomes the text "null" here, so its name is the hash code of that text.
				String uri = "" + c2.getString(5);
				String filename = String.valueOf(uri.hashCode());

				String hash = c2.getString(4);

				String url = c2.getString(5);

				if (downloadFiles.contains(filename))
				{
					File oldDlFile = new File(App.LEGACY_DOWNLOAD_DIR, filename);
					// The new name comes from Misc.makeFileName with the URL and the guid, inside
					// the current download folder.
					File newDownloadFile = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(url, hash));

					callback.progress(mContext.getString(R.string.copying_file_please_wait));

					// Rename is tried first, with a copy as the fallback when it fails. The old
					// file is deleted only once it has been moved or copied.
					if (!oldDlFile.renameTo(newDownloadFile))
					{
						try
						{
							FileUtils.copyFile(oldDlFile, newDownloadFile);
							oldDlFile.delete();
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// A failed copy keeps the whole legacy folder, so the uncopied file is
							// not deleted below.
							keepLegacyDownloads = true;
						}
					}

					callback.progress(getString(R.string.importing_data_please_wait));

				}
			}

			c2.close();
			}
			finally
			{
				oldDb.close();
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			try
			{
				// Cleanup failures are only logged and do not change the result.
				FileUtils.deleteQuietly(App.LEGACY_TEMP_DOWNLOAD_DIR);
				if (!keepLegacyDownloads)
					FileUtils.deleteQuietly(App.LEGACY_DOWNLOAD_DIR);
				FileUtils.deleteQuietly(file);
				FileUtils.deleteQuietly(new File(mContext.getFilesDir().getParent() + "/databases/podka.sqlite-journal"));
				FileUtils.cleanDirectory(mContext.getExternalCacheDir());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Returns false on both the import path and the defaults path.
		return false;

	}

}
