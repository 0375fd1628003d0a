/*
 * Base class for bridged variants that holds a Context and offers shared helpers to its
 * subclasses. It can locate two database files in the app's data directory and check whether any
 * installed package exposes a given content provider authority. It can also seed default channel
 * subscriptions chosen by the device language. Subclasses must supply importFromClassic, which
 * reports progress text through ImportCallback.
 */
package com.melrolin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.melrolin.database.DB;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Base class for bridged variants
 */
public abstract class AbstractBridge {

	protected Context mContext;

	public AbstractBridge(Context context) {
		mContext = context;
	}

	public interface ImportCallback {
		void progress(String text);
	}

	/**
	 * Builds a placeholder channel row with only the feed link and a localized title, then appends
	 * it to values so that all rows go in one insert.
	 */
	private void addFeed(String url, List<ContentValues> values) {
		ContentValues c = new ContentValues();
		c.put("ch_feedlink", url);
		c.put("ch_title", getString(R.string.need_refresh));
		values.add(c);
	}

	/**
	 * Takes the parent of the files directory, which is the app's data directory, and appends
	 * databases/podka.sqlite.
	 */
	public static File getClassicVersionDatabaseFile(Context context) {
		return new File(context.getFilesDir().getParent() + "/databases/podka.sqlite");
	}

	public static File getDatabaseFile(Context context) {
		return new File(context.getFilesDir().getParent() + "/databases/db.db");
	}

	protected Context getApplicationContext() {
		return mContext;
	}

	protected String getString(int resId) {
		return mContext.getString(resId);
	}

	/**
	 * Checks every installed package's declared providers for an exact authority match;
	 * GET_PROVIDERS is needed, or the providers arrays stay null.
	 */
	public boolean isAitPodkaClassicInstalled() {
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> l = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);

		for (PackageInfo info : l) {
			// A package that declares no providers has a null array here, so it is skipped.
			if (info.providers != null)
				for (ProviderInfo pi : info.providers) {
					if ("ait.podka.database.PodcastProvider".equals(pi.authority))
						return true;
				}
		}
		return false;
	}

	/**
	 * The base reports false; the same holds for startImportActivity below, which does nothing.
	 */
	public boolean isAitPodkaInstalled() {
		return false;
	}

	public void startImportActivity(Activity context) {
		return;
	}

	protected abstract boolean importFromClassic(ImportCallback callback) throws Exception;

	protected void subscribeDefaults() {
		ContentResolver cr = mContext.getContentResolver();

		List<ContentValues> values = new ArrayList<ContentValues>();
		// The language code is lowercased before matching: "sv" seeds four feeds, and any other
		// language seeds two.
		switch (Locale.getDefault().getLanguage().toLowerCase()) {
			case "sv":
				addFeed("https://alexosigge.libsyn.com/rss", values);
				addFeed("https://api.sr.se/api/rss/pod/3966", values);
				addFeed("https://rss.acast.com/varvet", values);
				addFeed("https://feeds.megaphone.fm/stufftoblowyourmind", values);
				break;
			default:
				addFeed("https://feeds.megaphone.fm/stuffyoushouldknow", values);
				addFeed("https://feeds.megaphone.fm/stuffyoumissedinhistoryclass", values);
				break;
		}

		// Sends every seeded row to DB.Channel.CONTENT_URI in a single bulkInsert call.
		cr.bulkInsert(DB.Channel.CONTENT_URI, values.toArray(new ContentValues[values.size()]));
	}
}
