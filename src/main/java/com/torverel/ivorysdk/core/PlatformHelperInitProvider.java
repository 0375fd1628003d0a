/*
 * Initializes PlatformHelper through a content provider, which Android creates before the
 * application's onCreate runs. Its static block loads the native libraries first. onCreate then
 * reads the comma-separated activity whitelist from the application meta-data and passes it on
 * with the application. A missing or empty whitelist aborts startup with an exception, and the
 * provider's data methods serve nothing.
 */
package com.torverel.ivorysdk.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public final class PlatformHelperInitProvider extends ContentProvider
{
	/**
	 * Meta-data key whose value lists whitelisted activity class names, separated by commas.
	 */
	private static final String WHITELIST_NAME = "ivory_activity_whitelist";
	private static final String WHITELIST_EXCEPTION = "!!!["+WHITELIST_NAME+"] missing from AndroidManifest meta-data!!! See: https://docs.example/pages/Android+Integration+Guide\n";

	static
	{
		try {
			// The shared C++ runtime is loaded before the core; a failure is only logged, and
			// later native calls then throw UnsatisfiedLinkError.
			System.loadLibrary("c++_shared");
			System.loadLibrary("ivorysdk_core");
		} catch (UnsatisfiedLinkError e) {
			Log.e("ivorysdk_core", "Native core not loaded: " + e.getMessage());
		}
	}

	@Override
	public boolean onCreate()
	{
		// PlatformHelper registers its lifecycle and component callbacks on this application.
		Application application = (Application) getContext();

		String whitelist = null;
		try {
            Bundle metaData = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				Object activityWhitelist = metaData.get(WHITELIST_NAME);
				if (activityWhitelist != null) {
					whitelist = activityWhitelist.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup leaves the whitelist null, which the check below turns into a
			// startup exception.
			Log.e("ivorysdk_core", WHITELIST_EXCEPTION + e.getMessage());
		}

		if (whitelist == null || whitelist.isEmpty()) {
			throw new RuntimeException(WHITELIST_EXCEPTION);
		} else {
			// Split without trimming, so "MainActivity, Other" yields " Other" with a leading
			// space, which never matches a class name.
			List<String> activityWhitelist = Arrays.asList(whitelist.split(","));
			PlatformHelper.Instance.Initialize(application, activityWhitelist);
			return true;
		}
	}

	/**
	 * The provider exists only for onCreate: queries and type lookups return null, and writes
	 * report 0 rows.
	 */
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override public String getType(Uri uri) {
		return null;
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
