package com.melrolin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
}
