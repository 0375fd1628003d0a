package com.melrolin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melrolin.analytics.AnalyticsHelper;
import com.melrolin.settings.PrefUtils;

import java.util.Arrays;
import java.util.Set;

/**
 * Permission utility
 */
public class PermissionUtil
{
	public static final boolean API_23;

	static
	{
		API_23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	private static final int READ_EXTERNAL_STORAGE_REQUEST = 0;

	private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 1;

	private static final int NOTIFICATIONS_REQUEST = 2;

	public static boolean hasReadExternalStoragePermission(Context context)
	{
		if (!API_23) return true;
		
		if(context == null) return false;

		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean hasWriteExternalStoragePermission(Context context)
	{
		if (!API_23) return true;
		
		if(context == null) return false;

		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Call from onRequestPermissionsResult to handle the result of a
	 * read external storage permission request.
	 *
	 * @param requestCode  request code
	 * @param grantResults grant results
	 * @return <tt>true</tt> if permission was granted, otherwise <tt>false</tt>
	 */
	public static boolean onReadExternalStorageActivityRequestPermissionsResult(int requestCode,int[] grantResults)
	{
		if (requestCode == READ_EXTERNAL_STORAGE_REQUEST)
		{
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission granted
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Call from onRequestPermissionsResult to handle the result of a
	 * write external storage permission request.
	 *
	 * @param requestCode  request code
	 * @param grantResults grant results
	 * @return <tt>true</tt> if permission was granted, otherwise <tt>false</tt>
	 */
	public static boolean onWriteExternalStorageActivityRequestPermissionsResult(int requestCode,int[] grantResults)
	{
		if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST)
		{
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission granted
				return true;
			}
		}
		return false;
	}

	public static void requestReadExternalStoragePermission(Fragment fragment)
	{
		fragment.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },READ_EXTERNAL_STORAGE_REQUEST);
	}
	
	public static void requestWriteExternalStoragePermission(Activity activity)
	{
		activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },WRITE_EXTERNAL_STORAGE_REQUEST);
	}

	/**
	 * From Android 13 the permission decides; before it, whether the user left notifications on.
	 */
	public static boolean hasNotificationsPermission(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Turns notifications on when allowed, else asks for the permission; a permission the user
	 * denied for good is asked for again only on the user's own request, in the app's settings.
	 */
	public static void checkNotificationsPermission(Activity activity, boolean userInitiated)
	{
		if (hasNotificationsPermission(activity))
		{
			PrefUtils.setNotifications(activity, true);
			return;
		}
		Set<String> denied = PrefUtils.getPermanentlyDeniedPermissions(activity);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || (denied != null && denied.contains(Manifest.permission.POST_NOTIFICATIONS)))
		{
			if (userInitiated)
			{
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
				activity.startActivity(intent);
			}
			return;
		}
		AnalyticsHelper.notificationsPermissionPromptDisplayed();
		activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATIONS_REQUEST);
	}

	/**
	 * Call from onRequestPermissionsResult: a granted notifications permission turns
	 * notifications on; one denied without a rationale to show is remembered as denied for good.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode != NOTIFICATIONS_REQUEST)
			return;
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			AnalyticsHelper.notificationsPermissionAllowed();
			PrefUtils.setNotifications(activity, true);
		}
		else
		{
			AnalyticsHelper.notificationsPermissionNotAllowed();
			if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
				PrefUtils.addPermanentlyDeniedPermission(activity, Arrays.asList(permissions));
		}
	}
}
