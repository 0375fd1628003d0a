/*
 * Runs the settings screen and offers static readers that other code calls to fetch single values
 * from the default SharedPreferences, each with its own default. onCreate loads the preference
 * XML, fills the sleep-timer cycle and calls setup, which wires click listeners that export
 * subscriptions, cycle the sleep timer, clear cached images, run a networking check and move the
 * download folder. A download move saves the new base path first, then renames files, falls back
 * to an AsyncTask copy, and restores the old path if any copy fails. A SharedPreferences listener,
 * registered only between onStart and onStop, posts an EventBus event when tab or playlist
 * settings change.
 */
package com.melrolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.melrolin.Automatics.interval;
import com.melrolin.backup.Backup;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.languages.AppLanguageHelper;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.CircleList;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;
import com.melrolin.utils.PermissionUtil;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Preferences extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * A list of long values used to cycle around for sleep timer options.
	 */
	private final CircleList<Long> mSleepTimerIntervals = new CircleList<>();

	/**
	 * get the preference for whether the playback controls act as forward
	 * and rewind
	 */
	public static boolean actAsFwdRew(Context context) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true when the key was never stored.
		return sp.getBoolean("act_as_fwd_rwd", true);
	}

	/**
	 * Should we always show player?
	 */
	public static Boolean alwaysShowPlayerInPlaylist(final Context ctx) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("show_player", true);
	}

	/*
	 * Check what space is available in the specified path
	 */
	private String checkAvailableSpace(String path) {
		return Formatter.formatShortFileSize(this.getApplicationContext(),
				checkAvailableSpaceLong(path));
	}

	/*
	 * Check what space is available in the specified path
	 */
	private long checkAvailableSpaceLong(final String path) {
		long size = 0;
		try {
			final StatFs fs = new StatFs(path);
			final long sz = fs.getBlockSize();
			final long blocks = fs.getAvailableBlocks();
			// Free bytes are block size times available blocks, e.g. 4096 × 250000 =
			// 1,024,000,000. Any exception reports 0, so the space check on a storage entry then
			// refuses the move.
			size = sz * blocks;
		} catch (Exception e) {
			e.printStackTrace();
			size = 0;
		}
		return size;
	}

	/*
	 * Check what the size of the current download directory is
	 */
	private String checkDirSize(final File path) {
		return Formatter.formatShortFileSize(this.getApplicationContext(),
				checkDirSizeLong(path));
	}

	/*
	 * Check what the size of the current download directory is
	 */
	private Long checkDirSizeLong(final File path) {
		Long size = 0l;
		File[] dirFiles;
		if (path == null)
			return 0l; /* Return 0 if path doesn't exist yet */

		dirFiles = path.listFiles();
		if (dirFiles == null)
			return 0l;
		// Only the direct entries of the folder are summed; the loop does not descend into
		// subdirectories, and a null or unlistable folder gives 0.
		for (File file : dirFiles) {
			size += file.length();
		}
		return (size);
	}

	/**
	 * Exports the subscriptions to an OPML file in Downloads and offers to
	 * share it.
	 */
	private void exportSubscriptionsToOpml() {
		// When the runtime-permission flag is off or write permission is held, the file is written
		// at once; otherwise permission is requested and onRequestPermissionsResult calls this
		// method again.
		if (!PermissionUtil.API_23
				|| PermissionUtil.hasWriteExternalStoragePermission(this)) {

			final File backupFile = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					"melrolin_backup.opml");
			// A true result opens a dialog showing the file path with a share action; false shows
			// a write-error toast instead.
			if (new Backup(this).toOPMLFile(backupFile, false)) {

				new AlertDialog.Builder(this)
						.setPositiveButton(R.string.share,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
												.from(Preferences.this);
										// The share Uri comes from FileProvider with the package
										// name plus ".share.files" as authority, which has to
										// match a provider declared for the app.
										builder.setStream(FileProvider
												.getUriForFile(getApplicationContext(),
														getApplicationContext()
																.getPackageName()
																+ ".share.files",
														backupFile));
										builder.setType("text/xml");
										builder.startChooser();
									}
								}).setNegativeButton(R.string.close, null)
						.setTitle(R.string.dialog_opml_export_title)
						.setMessage(backupFile.getAbsolutePath()).create()
						.show();
			} else {
				android.widget.Toast.makeText(getApplicationContext(),
						R.string.error_opml_export_write,
						android.widget.Toast.LENGTH_SHORT).show();
			}
		} else {
			PermissionUtil.requestWriteExternalStoragePermission(this);
		}
	}

	/**
	 * Defaults to "en" when no language was stored.
	 */
	public static String getAppLanguage(final Context context) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("locale_lang", "en");
	}

	/**
	 * Should we mis-behave with our audio focus.
	 */
	public static boolean getAudioFocusMisbehave(final Context context) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("misbehave_focus", false);
	}

	/**
	 * Should we auto download feeds?
	 */
	public static Boolean getAutoDownload(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		return sp.getBoolean("auto_download", false);
	}

	/**
	 * get the value of the preferred directory to download files.
	 */
	public static String getBaseDirForDownloads(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("basedir", null);
	}

	/**
	 * Get download limit.
	 * 
	 * @deprecated there is no download limit any more
	 */
	@Deprecated
	public static long getDownloadLimit(Context context) {
		// Always returns the largest long, so any size compared against it stays under the limit.
		return Long.MAX_VALUE;
	}

	public static boolean getDeleteWhenListened(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("delete_when_listened", false);
	}

	public static Boolean getClassicMode(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		return sp.getBoolean("classic_mode", false);
	}

	public static Boolean getContinuousPlay(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("continuous_play", true);
	}

	/**
	 * "disable headphones/earphones option" is enabled
	 */
	public static boolean getDisablePeripherals(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("disable_peripherals", false);
	}

	/**
	 * Should we put downloading feeds at top of the list?
	 */
	public static Boolean getDownloadsTop(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("downloads_top", false);
	}

	/**
	 * Forward skip amount in milliseconds.
	 */
	public static int getFwdSkipAmount(final Context ctx) {
		final SharedPreferences sp = android.preference.PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The value is stored as a string and parsed here; the default "30000" is 30 seconds. A
		// non-numeric stored string makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(sp.getString("fwd_skip_amount", "30000"));
	}

	public static Boolean getNotifications(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("notifications", false);
	}

	/**
	 * What is the current amount of time for refresh interval.
	 */
	public static interval getRefreshInterval(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Only the four listed strings map to intervals; the default "never" and any other value
		// fall through to interval.never.
		String key = sp.getString("auto_refresh", "never");
		if ("1hr".equals(key))
			return interval.onehour;
		if ("2hr".equals(key))
			return interval.twohour;
		if ("8hr".equals(key))
			return interval.eighthour;
		if ("nightly".equals(key))
			return interval.nightly;

		return interval.never;
	}

	/**
	 * Should we refresh on launch?
	 */
	public static Boolean getRefreshOnLaunch(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("refresh_on_launch", false);
	}

	/**
	 * Should we only auto-download while charging?
	 */
	public static Boolean getRequireBatteryAuto(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("require_battery_auto", true);
	}

	/**
	 * Should we only auto-download while on power?
	 */
	public static Boolean getRequirePowerAuto(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("require_power_auto", false);
	}

	/**
	 * Require wifi for all downloads
	 */
	public static Boolean getRequireWifiAlways(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("require_wifi_always", false);
	}

	/**
	 * Require wifi for auto downloads
	 */
	public static Boolean getRequireWifiAuto(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("require_wifi_auto", true);
	}

	/**
	 * Should we resume after being unplugged?
	 *
	 * @return flag indicating playback should resume
	 */
	public static boolean getResumeAfterPlugin(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("resume_after_noisy", false);
	}

	/**
	 * Rewind skip amount in milliseconds.
	 */
	public static int getRwdSkipAmount(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Stored as a string like the forward amount; the default "10000" is 10 seconds.
		return Integer.valueOf(sp.getString("rwd_skip_amount", "10000"));
	}

	/**
	 * Should we show free space on downloads.
	 */
	public static Boolean getShowSpaceLeft(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("space_left", true);
	}

	/**
	 * How long between sleep trigger and sleep
	 */
	public static long getSleepTriggerTime(final Context ctx) {
		final SharedPreferences sp = android.preference.PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Parsed from a stored string with default "0", so a non-numeric value makes Long.valueOf
		// throw.
		return Long.valueOf(sp.getString("sleep", "0"));
	}

	/**
	 * The notification sound to use.
	 *
	 * @return a Uri for the sound
	 */
	public static Uri getSound(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		final String dflt = "content://settings/system/notification_sound";
		String str = sp.getString("sound", dflt);
		Uri uri;
		// If parsing the stored string throws, the default notification-sound Uri is returned
		// instead.
		try {
			uri = Uri.parse(str);
		} catch (final Exception e) {
			uri = Uri.parse(dflt);
		}
		return uri;
	}

	/**
	 * Are playlist streams enabled?
	 */
	public static Boolean playlistStreamsEnabled(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

		return sp.getBoolean("playlist_streams", false);
	}

	/**
	 * Sets the locale/language.
	 * 
	 * @param language
	 *            String code
	 */
	public static void setAppLanguage(final Context context,
			final String language) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// apply() writes to disk in the background, but a later getAppLanguage call already sees
		// the new value.
		sp.edit().putString("locale_lang", language).apply();
	}

	/**
	 * Shows the current language and opens the language picker on click.
	 */
	private void setLanguage() {
		String lang = getAppLanguage(this);
		// An empty stored value falls back to English just like a missing one.
		if (TextUtils.isEmpty(lang))
			lang = "en";

		final String languageTitle = getString(
				R.string.setting_app_language_title,
				AppLanguageHelper.getLanguageName(lang));
		final Preference pref = findPreference("locale_lang");
		pref.setTitle(languageTitle);

		// The picker dialog is shown by AppLanguageHelper; this listener only launches it.
		pref.setOnPreferenceClickListener(clicked -> {
			AppLanguageHelper.showAppLanguagePickerDialog(Preferences.this);
			return true;
		});
	}

	/**
	 * Moves the downloads into a MelrolinDownloads folder under the given path.
	 *
	 * @param path
	 */
	private void setNewDownloadLocation(final String path) {
		final File old = App.getInstance().getDownloadDir();
		// Without a current download folder there is nothing to move, so the method returns with
		// no message.
		if (old == null)
			return;
		final File[] oldFiles = old.listFiles();
		boolean mkPath = false;
		boolean canWrite = false;

		boolean movedAll = true;
		// A null chosen path or an unlistable old folder only shows a generic error; no setting
		// changes.
		if (path == null || oldFiles == null) {
			android.widget.Toast.makeText(getApplicationContext(),
					R.string.error_unknown,
					android.widget.Toast.LENGTH_LONG).show();
		} else {
			// Files go into a "MelrolinDownloads" subfolder, while "basedir" stores the chosen
			// parent path.
			final File newPath = new File(new File(path), "MelrolinDownloads");
			// Playback is stopped and the download service is sent an "sa" intent before any file
			// is moved; a failure to reach the media session is only logged.
			try {
				new MediaControllerCompat(getApplicationContext(),
						PlaybackService.token).getTransportControls().stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			startService(new Intent("sa", null,
					this, ServiceDownload.class));

			// mkdir creates just the last folder, so the chosen parent path has to exist already.
			mkPath = newPath.exists() ? true : newPath.mkdir();

			canWrite = Misc.canWrite(newPath);

			// error
			if (!mkPath || !canWrite) {
				android.widget.Toast.makeText(getApplicationContext(),
						R.string.error_cant_create_directory,
						android.widget.Toast.LENGTH_LONG).show();
				return;
			}
			// success
			final String previousBase = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("basedir", null);
			// The new base is stored before any file moves, so the setting already points at the
			// new place while files are still being copied.
			PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.edit().putString("basedir", new File(path).toString())
					.apply();
			// move all files from old place to new
			for (final File oldFile : oldFiles) {
				// dont move directories
				if (!oldFile.isDirectory()) {
					// renameTo returns false when it cannot move a file, for example between
					// different filesystems; any false sends the whole batch on to the copy task.
					boolean rtn = oldFile.renameTo(new File(newPath, oldFile
							.getName()));
					movedAll = movedAll && rtn;
				}
			}
			// some files could not be renamed, so copy them instead
			if (!movedAll) {

				// The copy loop walks every old entry again. Files already renamed are gone from
				// the old folder and are skipped.
				new AsyncTask<Void, Void, Void>() {

					ProgressDialog pbar;
					boolean failed;
					int filecount;
					// moved starts at 1 so the first progress message shows 1 out of filecount,
					// where filecount counts every old entry including folders and already renamed
					// files.
					int moved = 1;

					@Override
					protected void onPreExecute() {
						filecount = oldFiles.length;
						// The dialog is indeterminate and not cancelable, so it stays up until
						// onPostExecute dismisses it.
						pbar = ProgressDialog.show(Preferences.this, null,
								getString(
										R.string.settings_downloads_transfer_progress,
										moved, filecount), true, false);
						pbar.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						for (File fsrc : oldFiles) {
							// dont move directories
							if (!fsrc.isFile())
								continue;

							FileInputStream fin = null;
							BufferedOutputStream fout = null;

							try {

								fin = new FileInputStream(fsrc);
								fout = new BufferedOutputStream(
										new FileOutputStream(new File(
												newPath, fsrc.getName())));
								// IOUtils.copy streams the whole file; an IOException marks the
								// batch failed but the loop still goes on through the remaining
								// files.
								IOUtils
										.copy(fin,
												fout);
								fout.flush();
								moved++;
								// Sources are deleted only after every copy has succeeded, once
								// the loop is done.
							} catch (IOException e) {
								e.printStackTrace();
								failed = true;
							} finally {
								// Both streams are closed whatever happened; errors while closing
								// are ignored and do not set failed.
								if (fin != null)
									try {
										fin.close();
									} catch (IOException e) {
									}
								if (fout != null)
									try {
										fout.close();
									} catch (IOException e) {
									}
							}
							// Progress is published once per regular file, whether its copy worked
							// or not.
							publishProgress();
						}
						// If every copy worked, the originals are deleted. Otherwise the copies
						// are removed and renamed files are moved back.
						for (File fsrc : oldFiles) {
							// Folders fail both file tests while still existing, so they are left
							// alone in both outcomes.
							File fdst = new File(newPath, fsrc.getName());
							if (!failed) {
								if (fsrc.isFile())
									fsrc.delete();
							} else if (fsrc.isFile()) {
								fdst.delete();
							} else if (!fsrc.exists()) {
								// An old entry that no longer exists was renamed earlier, so its
								// moved file is renamed back into the old folder.
								fdst.renameTo(fsrc);
							}
						}

						return null;
					}

					@Override
					protected void onProgressUpdate(Void... values) {
						// Runs on the UI thread, so the dialog text can be changed here with the
						// current count.
						pbar.setMessage(getString(
								R.string.settings_downloads_transfer_progress,
								moved, filecount));
					}

					@Override
					protected void onPostExecute(Void result) {
						try {
							// Errors from dismissing are ignored, e.g. when the activity window is
							// already gone.
							pbar.dismiss();
						} catch (Exception e) {
						}
						if (failed) {
							// Only a failed copy restores the earlier base path; after a
							// successful copy the new path saved before the move stays.
							PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext())
									.edit().putString("basedir", previousBase).apply();
							android.widget.Toast.makeText(getApplicationContext(),
									R.string.error_unknown,
									android.widget.Toast.LENGTH_LONG).show();
						}
						// Both episode URIs are notified so any observer of episode data hears of
						// the change, then the screen closes.
						getContentResolver().notifyChange(
								DB.Episode.CONTENT_URI, null);
						getContentResolver().notifyChange(
								DB.Episode.CONTENT_URI_W_TAGS, null);
						finish();
					}
				}.execute();
			} else { // all files were renamed, nothing to copy
				// All files were renamed, so the same notifications and finish happen without a
				// copy task.
				getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
				getContentResolver().notifyChange(
						DB.Episode.CONTENT_URI_W_TAGS, null);
				finish();
			}
		}
	}

	/**
	 * Shows the sleep timer state in the summary of the sleep preference.
	 *
	 * @param milliSeconds
	 */
	private void setSleepTimer(final long milliSeconds) {
		Preference timer = findPreference("sleep");
		// Long.MAX_VALUE is the off marker, matching the first entry of the sleep cycle.
		if (milliSeconds == Long.MAX_VALUE) {
			timer.setSummary(getString(R.string.settings_off).toUpperCase());
		} else {
			// milliSeconds is an absolute wall-clock deadline. Minutes left are rounded, e.g. a
			// deadline 15 min 40 s ahead shows 16.
			final CharSequence msg = Phrase
					.from(getString(R.string.settings_sleep_timer_on))
					.put("duration_value",
							"" + Math.round((milliSeconds - System.currentTimeMillis()) / 60000.0))
					.put("end_time",
							DateUtils.formatDateTime(this, milliSeconds,
									DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR))
					.format();
			timer.setSummary(msg);
		}
	}

	/**
	 * Puts the version name in the title of the version preference.
	 */
	private void setVersionName() {
		String versionName = Misc.getVersionNameForUser();
		String title = getString(R.string.app_version_number, versionName);
		findPreference("version_name").setTitle(title);
	}

	/**
	 * Initializes Preference States
	 */
	private void setup() {
		setVersionName();
		// Playback.sleep is a static field shared with playback code, so the summary reflects a
		// timer set earlier.
		setSleepTimer(Playback.sleep);

		// Pro builds drop the download_pro entry from the screen.
		if (App.PRO_VERSION) {
			Preference pref = getPreferenceManager().findPreference(
					"download_pro");
			getPreferenceScreen().removePreference(pref);
		}
		Preference importPref = getPreferenceManager().findPreference("import_from_free");
		AbstractBridge bridge = new Bridge(getApplicationContext());
		// The import entry stays only in pro builds where both bridge checks pass; otherwise it is
		// removed from the screen.
		if (App.PRO_VERSION && bridge.isAitPodkaInstalled()
				&& !bridge.isAitPodkaClassicInstalled()) {
			importPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							new Bridge(getApplicationContext())
									.startImportActivity(Preferences.this);
							return true;
						}
					});
		} else {
			getPreferenceScreen().removePreference(importPref);
		}

		// The summary shows the label of the stored value; an unknown value gives index -1 and
		// leaves the summary from the XML.
		ListPreference autoRefresh = (ListPreference) findPreference("auto_refresh");
		final int selectedPosition = autoRefresh.findIndexOfValue(autoRefresh.getValue());
		if (selectedPosition != -1)
			autoRefresh.setSummary(autoRefresh.getEntries()[selectedPosition]);
		// In the code here only auto_refresh gets this activity as its change listener, which
		// keeps its summary current through onPreferenceChange.
		findPreference("auto_refresh").setOnPreferenceChangeListener(this);

		CheckBoxPreference cb = (CheckBoxPreference) findPreference("refresh_on_power");
		PackageManager pm = getPackageManager();
		// The checkbox mirrors whether the power receiver component is enabled, not a stored
		// value; the default component state counts as unchecked.
		int flag = pm.getComponentEnabledSetting(new ComponentName(
				getApplicationContext(), Automatics.PowerConnectReceiver.class));
		cb.setChecked(flag == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

		findPreference("refresh_on_power")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference pref) {
								CheckBoxPreference cb = (CheckBoxPreference) pref;
								PackageManager pm = getPackageManager();
								// The receiver component follows whatever isChecked() reports when
								// this runs; DONT_KILL_APP keeps the app process alive during the
								// change.
								pm.setComponentEnabledSetting(
										new ComponentName(
												getApplicationContext(),
												Automatics.PowerConnectReceiver.class),
										cb.isChecked() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
												: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
										PackageManager.DONT_KILL_APP);
								return true;
							}
						});

		/** Backup option **/
		findPreference("backup").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						exportSubscriptionsToOpml();// Export to OPML

						return true;
					}
				});

		/** sleep clock **/
		findPreference("sleep").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						// next() moves the cycle on; the off value stores Long.MAX_VALUE, and
						// otherwise the current entry's duration is added to now, e.g. 900000 ms
						// gives a deadline 15 minutes ahead.
						long minutes = mSleepTimerIntervals.next();
						if (minutes == Long.MAX_VALUE)
							minutes = Long.MAX_VALUE;
						else
							minutes = System.currentTimeMillis()
									+ mSleepTimerIntervals.current();
						// The deadline goes into the shared Playback.sleep field and the summary
						// is rebuilt from it.
						Playback.sleep = minutes;
						setSleepTimer(minutes);
						return true;
					}
				});

		/** Credits option **/
		findPreference("credits").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						Intent creditsPick = new Intent(Preferences.this,
								ActivityHtml.class);
						creditsPick.putExtra("filename", "credits.html");
						startActivity(creditsPick);
						return true;
					}
				});

		/** clear image cache **/
		findPreference("clearimagecache").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						// Only .png files directly in the external cache folder are deleted, and
						// the toast shows even when nothing matched or a delete failed.
						File[] files = getExternalCacheDir().listFiles(
								new FilenameFilter() {
									@Override
									public boolean accept(File dir, String name) {
										return name.endsWith(".png");
									}
								});
						if (files != null) {
							for (File f : files) {
								f.delete();
							}
						}
						android.widget.Toast.makeText(Preferences.this,
								R.string.cache_cleared,
								android.widget.Toast.LENGTH_SHORT).show();
						return true;
					}
				});

		findPreference("diagnose").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(final Preference clicked) {

						String msg = "";
						try {
							// No exception means automatic actions are allowed; otherwise the
							// exception's message is put into the dialog as the reason.
							Misc.isNetworkingAllowedOrThrow(
									getApplicationContext(), true);
							msg = getString(R.string.preferences_diagnose_automatic_actions_allowed);
						} catch (IOException e) {
							msg = Phrase
									.from(getString(R.string.preferences_diagnose_automatic_actions_not_allowed))
									.put("reason_message", e.getMessage())
									.format().toString();
						}

						new AlertDialog.Builder(Preferences.this)
								.setMessage(msg)
								.setPositiveButton(R.string.dialog_action_ok,
										null).setCancelable(true).create()
								.show();
						return true;
					}
				});

		/** download location **/
		Preference pp = findPreference("basedir");
		pp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent directoryPick = new Intent(Preferences.this,
						ActivityDirectoryPicker.class);
				// Request code 50 is matched in onActivityResult, which reads the picked folder
				// from the "dir" extra.
				startActivityForResult(directoryPick, 50);
				return true;
			}
		});
		PreferenceScreen psc = (PreferenceScreen) findPreference("downloadlocationscreen");
		// Storage entries get orders counting down from the basedir entry's order, so each one
		// sorts before the one added before it, e.g. order 10 gives 9 then 8.
		final int preferenceOrder = pp.getOrder();

		boolean foundDir = false;
		final File[] storages = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
		int pos = preferenceOrder;

		if (storages != null) {
			// storages are numbered counting down from their total
			int i = storages.length;
			for (final File storage : storages) {
				if (storage == null)
					continue;
				String ssize = checkAvailableSpace(storage.toString());
				Preference pref = new Preference(this);
				// With two storages the first is titled 2 at order minus one and the second titled
				// 1 at order minus two, so they show as 1 then 2; a null storage is skipped and
				// its number goes unused.
				pref.setTitle(Phrase
						.from(getString(R.string.settings_downloads_location_available_storage_title))
						.put("storage_order", i--)
						.put("storage_path", storage.toString()).format());
				String summary = Phrase
						.from(getString(R.string.settings_downloads_location_available_storage_summary))
						.put("available_space", ssize).format().toString();

				pref.setOrder(--pos);
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Space is measured again at click time; the move goes ahead only when
						// free bytes strictly exceed the current download folder size, so equal
						// values are refused.
						final long freeMemory = checkAvailableSpaceLong(storage.toString());
						final long used = checkDirSizeLong(App.getInstance()
								.getDownloadDir());
						boolean okay = freeMemory > used;
						if (okay) {
							setNewDownloadLocation(storage.toString());
						} else {
							android.widget.Toast
									.makeText(Preferences.this,
											R.string.error_insufficient_space,
											android.widget.Toast.LENGTH_SHORT)
									.show();
						}
						return true;
					}
				});
				psc.addPreference(pref);

				// Downloads live in a subfolder of the chosen base, so the storage equal to the
				// download folder's parent is the selected one; it is disabled and its summary
				// adds the folder size.
				if (storage.equals(App.getInstance().getDownloadDir()
						.getAbsoluteFile().getParentFile())) {
					foundDir = true;
					pref.setEnabled(false);
					summary = Phrase
							.from(getString(R.string.settings_downloads_location_selected_storage_summary))
							.put("available_space", ssize)
							.put("downloads_size",
									checkDirSize(App.getInstance()
											.getDownloadDir())).format()
							.toString();
				}
				pref.setSummary(summary);
			}
		}

		// When no listed storage matches, the basedir entry shows the parent path of the current
		// download folder instead.
		if (!foundDir
				&& App.getInstance().getDownloadDir().getAbsoluteFile()
						.getParentFile() != null) {
			pp.setSummary(""
					+ App.getInstance().getDownloadDir().getAbsoluteFile()
							.getParent());
		}

		// set new language
		setLanguage();
	}

	/**
	 * Should we show short "time since" labels?
	 */
	public static Boolean shortTimeSince(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to true when the key was never stored.
		return sp.getBoolean("short_time_since", true);
	}

	/**
	 * Should we show navigation tabs?
	 */
	public static Boolean showNavigationTabs(final Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("show_navigation_tabs", true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick from request 50 starts the move; a cancelled picker leaves
		// settings unchanged.
		if (requestCode == 50 && resultCode == Activity.RESULT_OK) {
			setNewDownloadLocation(data.getStringExtra("dir"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		CharSequence title = Phrase.from(getString(R.string.settings_for))
				.put("app_name", App.APP_NAME)
				.put("app_version", App.VERSION_NAME).format();
		setTitle(title);

		// Long.MAX_VALUE is the off entry; the others are 15, 30, 45, 60, 90 and 120 minutes in
		// milliseconds, e.g. 15 × 60 × 1000 = 900000.
		mSleepTimerIntervals.add(Long.MAX_VALUE);
		mSleepTimerIntervals.add(15 * 60 * 1000L);
		mSleepTimerIntervals.add(30 * 60 * 1000L);
		mSleepTimerIntervals.add(45 * 60 * 1000L);
		mSleepTimerIntervals.add(60 * 60 * 1000L);
		mSleepTimerIntervals.add(90 * 60 * 1000L);
		mSleepTimerIntervals.add(120 * 60 * 1000L);

		// setup looks entries up by key, so it has to run after the XML is loaded.
		setup();
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onNavigateUp() {
		// Goes to the parent activity in the same task before the superclass handles the up event.
		NavUtils.navigateUpFromSameTask(this);
		return super.onNavigateUp();
	}

	// shows the chosen entry of a list preference as its summary
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// newValue is the new stored string; its index in the values picks the label shown as
			// summary.
			listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String) newValue)]);
		}
		
		// Returning true lets the new value be saved.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Export is tried again only when the result is reported as a granted write permission.
		if (PermissionUtil.onWriteExternalStorageActivityRequestPermissionsResult(requestCode, grantResults)) {
			exportSubscriptionsToOpml();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Any of these three keys posts one PlaylistsAndTabsSettingChanged event on the default
		// bus.
		if("show_navigation_tabs".equals(key)
				|| "classic_mode".equals(key)
				|| "playlist_streams".equals(key)) {
			EventBus.getDefault().post(
					new Events.PlaylistsAndTabsSettingChanged());
		}

	    if ("classic_mode".equals(key)) {
	        // A change of classic_mode also clears the secondary playlist on a new background
	        // thread, away from the UI thread.
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
		        	CommonMethods.clearSecondaryPlaylist(getApplicationContext());
	            }
	        }).start();
	    }
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so changes are only heard while the screen
		// is visible; the two calls must stay paired.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

}
