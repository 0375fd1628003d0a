/*
 * Static helpers for the rest of the app, grouped around storage, networking, formatting and
 * podcast credentials. Download gating works through discspaceAvailableOrThrow, which sums the
 * download directory with dirSize, and through isNetworkingAllowed and its throwing twin, which
 * combine user preferences with checkBattery and checkIfPowerPlugged. The MD5 hash of a feed URL
 * is both the preferences key and the cipher key in savePodcastCredentials and
 * loadPodcastCredentials. makeFileName and mapFiletoID share one file name layout, the episode
 * hash followed by "--". makeFileForExport cleans its names through safeFileName.
 */
package com.melrolin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Pair;

import com.melrolin.App;
import com.melrolin.Preferences;
import com.melrolin.database.DB;

import org.apache.http.protocol.HTTP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Misc {
	/**
	 * Characters that makeFileName and safeFileName replace with '_': path separators, control
	 * characters, quotes and wildcard symbols.
	 */
	public static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
	/**
	 * Splits an absolute path into segments for getStorageDirectories; the leading "/" gives an
	 * empty first element, which is never read.
	 */
	private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

	/**
	 * Tests writability by creating and then deleting a file named after the current millisecond.
	 * An IOException, or a file of that name already existing, gives false.
	 */
	public static boolean canWrite(File path){
		boolean worked=false;
		try {
			File test=new File(path,String.valueOf(System.currentTimeMillis()));
			worked=test.createNewFile();
			test.delete();
		} catch (IOException e) {
			//already false
		}
		return worked;
	}
	
	/**
	 * Reads the sticky battery broadcast by registering a null receiver. Level 45 of scale 100
	 * gives 45; a missing or zero scale, or a negative level, leaves the ratio at 1 and reports
	 * 100.
	 */
	private static int checkBattery(Context context){
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int rawlevel = battery.getIntExtra("level", 0);
		double scale = battery.getIntExtra("scale", 0);
		double level = 1;

		if ((rawlevel >= 0) && (scale > 0)) {
		    level = rawlevel / scale;
		}
		return (int)(level*100);
	}
	
	/**
	 * The plugged extra is 0 only when running on battery, so any plug type counts as powered.
	 */
	private static boolean checkIfPowerPlugged(Context context){
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return plugged != 0;
	}

	/**
	 * Walks the decimal string from the right and adds a comma after every third digit unless it
	 * is the leftmost. 1234567 builds "765,432,1", which reversed is "1,234,567".
	 */
	public static String commaSeparateString(long number) {
		StringBuilder result = new StringBuilder();
		
		//count the digits for spacing
		String value=String.valueOf(number);
		int length = value.length();
		
		int count=1;
		while (count != length+1) {
			result.append(value.charAt(length-count));
			
			//counting from the right, every 3rd charecter, if its not the last char add a comma
			if(count%3==0 && count!=length){
				result.append(',');
			}
			count++;
		}
		
		//since we built the string from right to left we need to reverse it
		return result.reverse().toString();
	}
	
	public static String convertStreamToString(java.io.InputStream is) {
	    // The \A delimiter matches only at the start of input, so one next() returns the whole
	    // stream in the default charset. An empty stream gives "". The stream is left open for the
	    // caller.
	    java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Closes both streams when done, even after a failure, so the caller hands over ownership. A
	 * null stream makes this a silent no-op. Read and write errors are rethrown; close errors are
	 * only printed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
        if(in == null || out == null)
            return;

        // The descriptor is taken before wrapping, because the buffered wrapper hides the
        // FileOutputStream.
        FileDescriptor fd = null;
        if(out instanceof FileOutputStream){
        	fd = ((FileOutputStream) out).getFD();
        }
        BufferedInputStream bufferedIn = new BufferedInputStream(in, 8192);
        BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 8192);
        
        int read = -1;
        byte[] buffer = new byte[8192];
        try {
	     while((read = bufferedIn.read(buffer)) != -1){
	    	 bufferedOut.write(buffer, 0, read);
	     }
	     
	     // Flushing comes before sync so the bytes still held in the buffer reach the descriptor
	     // that sync forces to the device.
	     bufferedOut.flush();
	     // only file streams have a descriptor to sync
	     if(fd != null){
	    	 fd.sync();
	     }
        }   
        catch(IOException e){
        	throw e;
        }
        finally{
	    try {
			bufferedOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        try {
			bufferedIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        }
    }
	
	/**
	 * Decodes in two passes: a bounds-only pass reads the dimensions, then the real decode uses a
	 * power-of-two sample size.
	 */
	public static Bitmap decodeInSampleSize(String filePath, int size) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		int sampleSize = 1;
		// The factor is 2 raised to the rounded log2 of longer side over size. At size 1000, a
		// 4000 px side gives log2 4 = 2, factor 4, 1000 px; 2800 px gives log2 2.8 ≈ 1.49, rounded
		// to 1, factor 2, 1400 px. Images within size decode at full scale.
		if (options.outHeight > size || options.outWidth > size) {
			//round to nearest power of 2
			sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(size / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		}
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Reverses serializeToBase64. Null or empty input, and any decoding or deserialization
	 * failure, give null. The cast is unchecked, so a wrong target type fails with
	 * ClassCastException where the caller uses the result.
	 */
	public static <T> T deserializeBase64Object(String string) {
		if(TextUtils.isEmpty(string)){
			return null;
		}
		
		try{
			byte [] data= Base64.decode(string, 0);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bis);
			@SuppressWarnings("unchecked")
			T item = (T) ois.readObject();
			return item;
		}
		catch(Exception e){
			return null;
		}	
	}
	
	/**
	 * Recursively sums the lengths of regular files; directory entries themselves add nothing.
	 */
	private static long dirSize(File dir) {

	    long result = 0;
	    File[] fileList = dir.listFiles();
	    for(int i = 0; i < fileList.length; i++) {
	        // Recursive call if it's a directory
	        if(fileList[i].isDirectory()) {
	            result += dirSize(fileList[i]);
	        } else {
	        // Sum the file size in bytes
	            result += fileList[i].length();
	        }
	    }
	    return result;
	}
	
	/**
	 * Throws only when current usage plus neededSpace exceeds the limit; landing exactly on the
	 * limit passes. The whole download tree is walked on each call.
	 */
	public static void discspaceAvailableOrThrow(long neededSpace,Context context) throws IOException{
		long downloadLimit=Preferences.getDownloadLimit(context);
		long currentSpaceTaken=Misc.dirSize(App.getInstance().getDownloadDir());
		if(neededSpace+currentSpaceTaken>downloadLimit){
			throw new IOException("storagelimit exceeded");
		}
	}
	
	/**
	 * Blends each RGB channel linearly; Color.rgb makes the result opaque, dropping both alphas.
	 * With fadeAmount 0.25, fore red 200 and back red 0 give 150. An amount of 1 or more yields
	 * the back color, and 0 or less is nudged to 0.0001, keeping the fore color. Channel values
	 * are truncated.
	 */
	public static int fadeColor(int foreCol, int backCol, float fadeAmount) {
		// clamp the fade amount
		if (fadeAmount >= 1)
			fadeAmount = 1;
		if (fadeAmount <= 0)
			fadeAmount = .0001f;

		// get all the color values
		float foreR = Color.red(foreCol);
		float foreG = Color.green(foreCol);
		float foreB = Color.blue(foreCol);
		float backR = Color.red(backCol);
		float backG = Color.green(backCol);
		float backB = Color.blue(backCol);
		
		//backcolor is the color we are slowly going to
		float foreWeight = (1 - fadeAmount);
		float backWeight = fadeAmount;
		
		//Determine value of the new color
		int R = (int) (foreR * foreWeight + backR * backWeight);
		int G = (int) (foreG * foreWeight + backG * backWeight);
		int B = (int) (foreB * foreWeight + backB * backWeight);

		return Color.rgb(R, G, B);
	}

	/**
	 * Reads an asset as UTF-8 and renders it as HTML, returning null when it cannot be opened or
	 * read. Lines are joined without their line breaks, so layout must come from the markup.
	 */
	public static Spanned fileToSpanned(String fileName, AssetManager assetsFiles) {
		BufferedReader reader = null;

		try {
			Spanned content = null;
			reader = new BufferedReader(new InputStreamReader(assetsFiles.open(fileName), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String mLine = reader.readLine();
			while (mLine != null) {
				builder.append(mLine);
				mLine = reader.readLine();
			}
			content = Html.fromHtml(builder.toString());
			
			return content;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Shows hours and minutes only, dropping seconds. 5400000 ms gives "1h30m" and 59 s gives
	 * "0h0m"; exactly 0 gives "".
	 */
	public static String formatDuration(long duration){
		if (duration == 0) {
			return "";
		}
		
		return (int) (duration / DateUtils.HOUR_IN_MILLIS) + "h"
		+ (int) (duration % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS) + "m";
	}
	
	/**
	 * Appends hh:mm:ss and returns the same builder for chaining; 3725000 ms gives "01:02:05".
	 * Fields are padded to two digits, and 100 hours or more print every digit.
	 */
	public static StringBuilder formatMediaTime(StringBuilder builder, int durationInMillis){
		
		int hours = durationInMillis / (int)DateUtils.HOUR_IN_MILLIS;
		int rem = durationInMillis % (int)DateUtils.HOUR_IN_MILLIS;
		int minutes = rem / (int)DateUtils.MINUTE_IN_MILLIS;
		rem = rem % (int)DateUtils.MINUTE_IN_MILLIS;
		int seconds = rem / (int)DateUtils.SECOND_IN_MILLIS;
		
		if(hours>=10){
			builder.append(hours);
		}
		else{
			builder.append('0');
			builder.append(hours);
		}
		
		builder.append(':');
		
		if(minutes>=10){
			builder.append(minutes);
		}
		else{
			builder.append('0');
			builder.append(minutes);
		}
		
		builder.append(':');
		
		if(seconds>=10){
			builder.append(seconds);
		}
		else{
			builder.append('0');
			builder.append(seconds);
		}
		
		return builder;
	}


	/**
	 * Scans entries and returns the first key whose value equals value, or null. With duplicate
	 * values, the key returned follows the map's iteration order.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	public static String getStackTrace(final Exception ex){
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		printWriter.flush();
		printWriter.close();
		return result.toString();
	}
	
	/**
	 * Collects candidate storage roots from three environment variables. The set drops duplicates,
	 * so the order of the returned array is not defined.
	 */
	public static String[] getStorageDirectories() {

		Set<String> dirs = new HashSet<String>();

		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

		 
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {

			// No emulated storage target; use plain paths.

			if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				dirs.add("/storage/sdcard0");
			} else {
				dirs.add(rawExternalStorage);
			}
		} else {
			String rawUserId = "";
			// From JELLY_BEAN_MR1 on, the primary storage path ends in the user id. A last segment
			// of "0" turns the emulated target into target/0, while a non-numeric segment leaves
			// the target as is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String[] folders = DIR_SEPORATOR.split(path);
				String lastSegment = folders[folders.length - 1];
				boolean isNumber = true;
				try {
					Integer.valueOf(lastSegment);
				} catch (NumberFormatException e) {
					isNumber = false;
				}
				if (isNumber) {
					rawUserId = lastSegment;
				}
			}
			// /storage/emulated/0[1,2,...]
			if (TextUtils.isEmpty(rawUserId)) {
				dirs.add(rawEmulatedStorageTarget);
			} else {
				dirs.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}

		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// All Secondary SD-CARDs splited into array
			Collections.addAll(dirs, rawSecondaryStoragesStr.split(File.pathSeparator));
		}

		return dirs.toArray(new String[dirs.size()]);
	}

	/**
	 * Keeps the leading numeric dot-separated parts and stops at the first non-numeric one, so
	 * "2.10.3-beta" gives "2.10". Parsing drops leading zeros, so "1.05" gives "1.5".
	 */
	public static String getVersionNameForUser(){
		String version=App.VERSION_NAME;
		
		//remove right side alpha if any
		if(!TextUtils.isEmpty(version)){
			String[] subparts=version.split("\\.");
			
			StringBuilder cleaned=new StringBuilder();
			for(String apart:subparts){
				try {
					int part=Integer.parseInt(apart);
					if(cleaned.length()>0) cleaned.append(".");
					cleaned.append(part);
				} catch (NumberFormatException e) {
					break;
				}
			}
			return cleaned.toString();
		}
		else{
			return "";
		}
		
	}
	
	/**
	 * Same test as isOnline, but failure is an IOException so IO jobs can abort through their
	 * usual error path.
	 */
	public static void hasNetworkOrThrow(Context context) throws IOException{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		boolean network= (connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting());
		if(!network){
				throw new IOException("Network not available");
		}
	}
	
	/**
	 * True when there is an active network that is connected or connecting.
	 */
	public static boolean isOnline(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Checks rules in order, and the first failing rule decides. Wifi-always applies whatever auto
	 * is. Only automatic runs also check low battery (20% or less while unplugged), no power, then
	 * wifi-for-auto. isNetworkingAllowedOrThrow repeats this chain and must stay in step.
	 */
	public static boolean isNetworkingAllowed(Context context, boolean auto){
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean wifiisConnected = wifiNetwork != null && wifiNetwork.isConnectedOrConnecting();
		
		if(Preferences.getRequireWifiAlways(context) && wifiisConnected==false){
			return false;
		}
		else if(auto==true && Preferences.getRequireBatteryAuto(context)==true && (checkBattery(context)<=20 && checkIfPowerPlugged(context)==false)){
			return false;
		}
		else if(auto==true && Preferences.getRequirePowerAuto(context)==true && checkIfPowerPlugged(context)==false){
			return false;
		}
		else if(auto==true && wifiisConnected==false && Preferences.getRequireWifiAuto(context)==true){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same rule chain as isNetworkingAllowed, but it throws an IOException naming the failed rule;
	 * returning normally means allowed.
	 */
	public static void isNetworkingAllowedOrThrow(Context context, boolean auto) throws IOException{
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean wifiisConnected = wifiNetwork != null && wifiNetwork.isConnectedOrConnecting();
		
		if(Preferences.getRequireWifiAlways(context) && wifiisConnected==false){
			throw new IOException("No wifi present");
		}
		else if(auto==true && Preferences.getRequireBatteryAuto(context)==true && (checkBattery(context)<=20 && checkIfPowerPlugged(context)==false)){
			throw new IOException("Low battery");
		}
		else if(auto==true && Preferences.getRequirePowerAuto(context)==true && checkIfPowerPlugged(context)==false){
			throw new IOException("No power connected");
		}
		else if(auto==true && wifiisConnected==false && Preferences.getRequireWifiAuto(context)==true){
			throw new IOException("No wifi present");
		}
	}

	public static boolean isOnMobile(Context context) {
		NetworkInfo mobileNetwork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobileNetwork != null && mobileNetwork.isConnectedOrConnecting();
	}

	public static boolean isOnWifi(Context context) {
		NetworkInfo wifiNetwork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetwork != null && wifiNetwork.isConnectedOrConnecting();
	}
	
	/**
	 * The lookup throwing NameNotFoundException is what marks the package as absent;
	 * GET_ACTIVITIES only asks for extra detail.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Looks up the entry under the MD5 of url, the same hash that keys the cipher. It returns the
	 * decrypted Base64 "user:password" text, or null when nothing is saved.
	 */
	public static String loadPodcastCredentials(Context context, String url){
		String urlhash=Misc.md5(url);
		SimplerCrypto sc=new SimplerCrypto(urlhash.getBytes());
		SharedPreferences sharedPrefs=context.getSharedPreferences(".pod", Context.MODE_PRIVATE);
		String authoriztion=sharedPrefs.getString(urlhash, null);
		if(authoriztion!=null){
			authoriztion=sc.decrypt(authoriztion);
		}
		return authoriztion;
	}
	
	/**
	 * Splits the decoded text at the first colon, so "user:pa:ss" gives ("user", "pa:ss"). Text
	 * without a colon, or undecodable Base64, gives null.
	 */
	public static Pair<String,String> loadPodcastCredentialsPlain(Context context, String url){
		String podcredentials=loadPodcastCredentials(context, url);
		if(podcredentials==null){
			return null;
		}
		else{
			try{
				String cred=new String(Base64.decode(podcredentials, Base64.DEFAULT), HTTP.UTF_8);
				int sep=cred.indexOf(':');
				return new Pair<String,String>(cred.substring(0,sep),cred.substring(sep+1));
			}
			catch(Exception ex){
				return null;
			}
		}
	}
	
	/**
	 * Builds a path under the public Podcasts directory: a folder named from the podcast, and a
	 * file named from the yyyyMMdd episode date, '_' and the cleaned last URL segment.
	 * "My%20Show.mp3" becomes "my_show.mp3". Creates the folders, not the file.
	 */
	public static File makeFileForExport(String url,String podcastname, long date){
		String filename=Uri.parse(url).getLastPathSegment();
		filename = Uri.decode(filename);
		filename=safeFileName(filename);
		podcastname=safeFileName(podcastname);
		
		SimpleDateFormat dateFormater=new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String fileprefix=dateFormater.format(new Date(date));
		
		File filedir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), podcastname);	
		filedir.mkdirs();
		return new File(filedir, fileprefix+"_"+filename);
	}
	
	/**
	 * Names a download as episodeHash, "--", then the decoded last URL segment with illegal
	 * characters replaced; mapFiletoID depends on this layout. If parsing fails, the name is just
	 * the hash and "--".
	 */
	public static String makeFileName(String url, String episodeHash){
		String filename="";
		try {
			filename=Uri.parse(url).getLastPathSegment();
			filename = Uri.decode(filename);
			for(char c:ILLEGAL_CHARACTERS){
				filename=filename.replace(c, '_');
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return episodeHash+"--"+filename;
	}
	
	/**
	 * Reverses makeFileName by querying ep_hash with the text before the first "--". Returns the
	 * first row's _id, or -1 when nothing matches; the cursor is closed on both paths.
	 */
	public static long mapFiletoID(Context context, String filepath){
		String episodeHash=filepath.split("--")[0];	
		ContentResolver contentResolver=context.getContentResolver();
		Cursor cursor=contentResolver.query(DB.Episode.CONTENT_URI, new String[]{"_id"}, "ep_hash = ?", new String[]{episodeHash}, null);
		if(cursor.moveToNext()){
			long eid=cursor.getLong(0);
			cursor.close();
			return eid;
		}
		cursor.close();
		
		return -1;
	}
	
	
	/**
	 * Returns the lowercase 32-character hex MD5 of the string's default-charset bytes, or null if
	 * MD5 is unavailable.
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	 
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        // OR-ing 0x100 forces three hex digits, so substring(1,3) keeps a leading zero: byte
	        // 0x0A becomes "10a", then "0a".
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1,3));
	        return hexString.toString();
	         
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return null;
	}
	
	
	/*
	 * Converts time(in milliseconds) to string, in format hh:mm:ss
	 */
	public static String msToTime(long milliSec) {
		String time = "", sec, min, hour;
		// Whole seconds only, so 3725999 ms gives 3725 s: hh 1, mm 2, ss 5, shown as "01:02:05".
		// The first pass pads single digits, and the second finds nothing left to pad. Hours above
		// 99 keep every digit.
		long totalSec = milliSec / 1000;
		long ss = totalSec % 60;
		long mm = (totalSec % 3600) / 60;
		long hh = totalSec / 3600;
		sec = Integer.toString((int) ss);
		min = Integer.toString((int) mm);
		hour = Integer.toString((int) hh);
		for (int n = 0; n < 2; n++) {
			if (sec.length() < 2) {
				sec = "0" + sec;
			}
			if (min.length() < 2) {
				min = "0" + min;
			}
			if (hour.length() < 2) {
				hour = "0" + hour;
			}
		}
		time = hour + ":" + min + ":" + sec;
		return time;
	}
	
	/**
	 * Accepts plain seconds, m:s or h:m:s, with fractional seconds rounded. "1:02:03.6" gives
	 * 3600000+120000+4000 = 3724000, and "90.5" gives 90500. Null gives 0; any other shape or
	 * number error becomes a ParseException at offset 0.
	 */
	public static long parseNormalPlayTime(String npt) throws ParseException{
		if(npt==null) return 0;
		
		npt=npt.trim();
	    try{
	    	if(npt.contains(":")){
	    		long sec=0;
		    	long minutes=0;
		    	long hours=0;
		    	
		    	String[] parts=npt.split(":");
		    	if(parts.length==3){
		    		hours=Long.parseLong(parts[0]);
			    	minutes=Long.parseLong(parts[1]);
			    	sec=Math.round(Double.parseDouble(parts[2]));
		    	}
		    	else if(parts.length==2){
			    	minutes=Long.parseLong(parts[0]);
			    	sec=Math.round(Double.parseDouble(parts[1]));
		    	}
		    	else{
		    		throw new ParseException("unparseable npt",0);
		    	}
		    	
		    	return ((hours*60L*60L*1000L) + (minutes*60L*1000L) + (sec*1000L));
	    	}
	    	else{
	    		 return Math.round(Double.parseDouble(npt)*1000d);
	    	}
	    	
	    }
	    catch(Exception ex){
	    	throw new ParseException("unparseable npt",0);
	    }
	}
	
	/**
	 * Cuts names of 100 or more characters to 99, replaces illegal characters and spaces with '_',
	 * and lowercases in the default locale.
	 */
	private static String safeFileName(String str){
		if(str.length()>=100){
			str=new String(str.substring(0, 99));
		}
		
		for(char c:ILLEGAL_CHARACTERS){
			str=str.replace(c, '_');
		}
		
	    str=str.toLowerCase(Locale.getDefault());
		str=str.replace(' ', '_');
		return str;
		
	}
	
	/**
	 * Stores "username:password" Base64-encoded without line breaks and encrypted, keyed by the
	 * MD5 of url so loadPodcastCredentials finds it. A null username or password removes the
	 * entry. apply() writes in the background.
	 */
	public static void savePodcastCredentials(Context context, String url, String username, String password){
		SharedPreferences sharedPrefs=context.getSharedPreferences(".pod", Context.MODE_PRIVATE);
		String urlhash=Misc.md5(url);
		SimplerCrypto sc=new SimplerCrypto(urlhash.getBytes());
		if(username!=null && password!=null){
			String authoriztion=Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP);
			authoriztion=sc.encrypt(authoriztion);
			sharedPrefs.edit().putString(urlhash, authoriztion).apply();
		}
		else{
			sharedPrefs.edit().remove(urlhash).apply();
		}
	}

	/**
	 * Java-serializes the object and Base64-encodes it with default flags, which insert line
	 * breaks; deserializeBase64Object decodes with the same flags. Any failure, such as a
	 * non-serializable object, gives null.
	 */
	public static String serializeToBase64(Object serializableObject){
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(serializableObject);
			byte[] bytes=bos.toByteArray();
			
			return Base64.encodeToString(bytes, 0);
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * Parses a URL string into a URI. If the string is not a valid URI, it is decoded and
	 * the URI is rebuilt from the parts of the resulting URL.
	 */
	public static URI stringURLtoURI(String stringURL) throws IOException {
		URI uri;

		try {
			uri = new URI(stringURL);
		} catch (URISyntaxException use) {
			try {
				URL url = new URL(URLDecoder.decode(stringURL, "UTF-8"));

				uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			} catch (URISyntaxException e) {
				// Both fallback failures report the first parse error's message, with the later
				// error as the cause.
				throw new IOException(use.getMessage(), e);
			} catch (MalformedURLException e) {
				throw new IOException(use.getMessage(), e);
			}
		}

		return uri;
	}
}
