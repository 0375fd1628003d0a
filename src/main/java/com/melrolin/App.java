/*
 * Sets up process-wide state at startup: the app language, version and user-agent strings, legacy
 * download paths and the INSTANCE singleton. It then registers runtime broadcast receivers and
 * starts WorkManager and the ads, subscriptions, remote config, email and other helpers. The
 * WorkManager configuration sets the package name as the default process. getDownloadDir picks and
 * creates the download folder, moving from a custom location to the app's external files folder,
 * and caches per folder whether it can be written.
 */
package com.melrolin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.melrolin.ads.AdsEngine;
import com.melrolin.config.RemoteConfig;
import com.melrolin.email.EmailCollectionHelper;
import com.melrolin.receivers.NetworkReceiver;
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper;
import com.melrolin.trumpet.TrumpetHelper;
import com.melrolin.utils.IvoryHelper;
import com.melrolin.utils.Misc;

import locale.LocaleManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class App extends Application implements Configuration.Provider
{
    public static final String TAG = "MELROLIN";
    
    public static final String BACKUPMANAGER_FILENAME = "backup.sync";
	public static final String BACKUPFILENAME = "melrolin_backup.opml";

    /**
     * 65532 is U+FFFC, the Unicode object replacement character.
     */
    public static final char OBJ_RPLC_CHAR = (char) 65532;
    
    /**
     * Set in onCreate and null until then.
     */
    public static File LEGACY_DOWNLOAD_DIR;
    public static File LEGACY_TEMP_DOWNLOAD_DIR;
    
    /**
     * Set in onCreate. VERSION_CODE is -1 when the package info lookup fails.
     */
    public static int VERSION_CODE;
    public static boolean PRO_VERSION;
    /** The base user agent of the app */
    public static String USER_AGENT;
    /** The version name of the app */
    public static String VERSION_NAME;
    
    public static final String DOWNLOAD_SUBDIR = "MelrolinDownloads";
    public static final String CHROMECAST_APP_ID = "A4C1ACB4";
    
    public static final int NEW_LIMIT = 300;
    public static final int HTTP_CONNECT_TIMEOUT = 15000;
    public static final int HTTP_READ_TIMEOUT = 15000;
    public static final int LOW_BATTERY_THRESHOLD = 20;
    public static final double VOLUME_INCREMENT = 0.05d;
    
	/**
	 * Set in onCreate, where PACKAGE_NAME gets a fixed string rather than the installed package
	 * name.
	 */
	public static String PACKAGE_NAME;
    public static String APP_NAME;
	
	public static final int LOAD_THROTTLE = 800;
	
	/**
	 * Caches the Misc.canWrite answer per File, so each folder is probed once per process and
	 * keeps that first answer.
	 */
	private Map<File, Boolean> canWrites = new HashMap<File, Boolean>();

	private static App INSTANCE;

	

    private static int getVersionCode(Context c)
    {
        int version = -1;

        try
        {
            PackageInfo manager = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = manager.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return version;
    }
    
    private static String getVersionName(Context c)
    {
        String version = "";
        try
        {
            PackageInfo manager = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = manager.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return version;
    }
	
	private boolean canWrite(File f)
	{
		// The first call for a File probes and stores the answer; later calls return the stored
		// Boolean.
		if (!canWrites.containsKey(f))
			canWrites.put(f, Misc.canWrite(f));

		return canWrites.get(f);
	}
	
	public static synchronized App getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The one settings store: PrefUtils and Preferences read and write the same keys here.
	 */
	public static SharedPreferences getSharedPreferences(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Registers the connectivity receiver on API 24 and above, and the power receiver on API 26 and
	 * above
	 */
	private void registerBroadcastReceivers()
	
	{
		// From API 24, CONNECTIVITY_ACTION reaches only receivers registered at runtime, so the
		// receiver is registered here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(new NetworkReceiver(), intentFilter);
		}
		// From API 26 the same holds for ACTION_POWER_CONNECTED. Refresh on power is on while the
		// manifest receiver is enabled.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().getComponentEnabledSetting(new ComponentName(this,
				Automatics.PowerConnectReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
		{
			// A component never explicitly enabled reports COMPONENT_ENABLED_STATE_DEFAULT, not
			// ENABLED. So this runtime receiver is added only after the manifest receiver was
			// explicitly enabled.
			registerReceiver(new Automatics.PowerConnectReceiver(), new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		}
	}
	
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		
	}

	/**
	 * Returns the download folder, creating it if needed, or null when no candidate folder can be
	 * created. A custom base D from preferences yields D/MelrolinDownloads. If that folder exists
	 * or is created but cannot be written, a notification broadcast is sent and the default is
	 * used instead. The default is MelrolinDownloads under the external files folder, or under the
	 * internal files folder when external storage is unavailable.
	 */
	public synchronized File getDownloadDir()
	{
		Context c = getApplicationContext();
		String dir = Preferences.getBaseDirForDownloads(c);
		File defaultDir = c.getExternalFilesDir(null);
		
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files folder is used then.
		defaultDir = defaultDir != null ? defaultDir : getFilesDir();
		File externalDir = new File(defaultDir, DOWNLOAD_SUBDIR);
		
		// if we do not have a custom dir to download to, use the default external dir
		if (dir == null && defaultDir != null)
		{
			if (externalDir.isDirectory() || externalDir.mkdirs())
				return externalDir;
			else
				return null;
		}
		else
		{
			File customDir = new File(dir, DOWNLOAD_SUBDIR);

			if (customDir.isDirectory() || customDir.mkdirs())
			{
				if (canWrite(customDir))
					return customDir;
				else
				{
					// The warning goes out as a local broadcast with the message in EXTRA_TEXT.
					// Because the cached answer stays false, it is sent on every call that picks
					// an unwritable custom folder.
					Intent in = new Intent(App.INTENT_MELROLIN_NOTIFICATION);
					in.putExtra(Intent.EXTRA_TEXT, getString(R.string.cannot_access_custom_download_location));
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);

					if (externalDir.isDirectory() || externalDir.mkdirs())
						return externalDir;
					else
						return null;
				}
			}
			// else could not create dir, work with standard external dir (or internal directory if even that is missing)
			else
			{
				if (externalDir.isDirectory() || externalDir.mkdirs())
					return externalDir;
				else
					return null;
			}
		}
	}
	
	/**
	 * Action of the local broadcast that getDownloadDir sends when the custom folder cannot be
	 * written.
	 */
	public static final String INTENT_MELROLIN_NOTIFICATION = "melrolin.notification";

	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration()
	{
		return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		String lang = Preferences.getAppLanguage(this);
		// create and discard a WebView once at startup
		new WebView(getApplicationContext()).destroy();
		LocaleManager.init(this, lang);

		LEGACY_DOWNLOAD_DIR = new File(Environment.getExternalStorageDirectory(), "/Android/data/ait.podka/files/podcasts/");
		LEGACY_TEMP_DOWNLOAD_DIR = new File(Environment.getExternalStorageDirectory(), "/Android/data/ait.podka/cache/podparts/");

		VERSION_NAME = getVersionName(getApplicationContext());
		VERSION_CODE = getVersionCode(getApplicationContext());
		PACKAGE_NAME = "ait.podka";
		APP_NAME = getApplicationContext().getResources().getString(R.string.app_name);
		// For example, APP_NAME "A" and VERSION_NAME "2.1" give "A/2.1".
		USER_AGENT = APP_NAME + "/" + VERSION_NAME;
		// INSTANCE and the static fields are assigned before the receivers and helpers below
		// start, so getInstance() returns this object for them.
		INSTANCE = this;
		// True only when the installed package name is exactly "com.melrolin".
		PRO_VERSION = getApplicationContext().getPackageName().equals("com.melrolin");

		registerBroadcastReceivers();
		// Initialised here from getWorkManagerConfiguration, so WorkManager.getInstance() works.
		WorkManager.getInstance(this);
		
		// The helpers start after WorkManager and the static fields are ready.
		// SubscriptionsEngineHelper is called twice, once before and once after RemoteConfig.init.
		AdsEngine.initializeEngine(getApplicationContext());
		IvoryHelper.initializeIvory(this);
		SubscriptionsEngineHelper.initialize(this);
		RemoteConfig.init(this);
		SubscriptionsEngineHelper.initializeSubscriptionsEngine(this);
		EmailCollectionHelper.initialize(this);
		TrumpetHelper.initialize(this);
	
	}

}
