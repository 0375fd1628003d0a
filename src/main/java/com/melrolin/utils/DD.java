/*
 * Static debug helpers, all gated by the SHOW flag: the d overloads hand one to eight values to
 * log, which joins the non-null ones after an arrow prefix, and toast shows a short Toast. When
 * SHOW is false, both return without doing anything.
 */
package com.melrolin.utils;

import android.content.Context;
import android.widget.Toast;

@SuppressWarnings("javadoc")
public class DD {
	private static String TAG = "MELROLIN";
	private static boolean SHOW;






	// custom debug message builder (only when SHOW is enabled)
	private static void log(Object... params) {
		if(SHOW) {
			if(params.length >= 1) {
				StringBuilder builder = new StringBuilder();
				builder.append("--> ");
				for (int i = 0; i < params.length; i++) {
					// Null arguments are skipped entirely, so d(null, "x") builds "--> x ".
					if (params[i] != null) {
						builder.append(params[i].toString()).append(' ');
					}
				}
				builder.toString();
			}
		} else {
			return;
		}
	}


	public static void toast(Context context, String message) {
		if(!SHOW) {
			return;
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each overload passes its arguments in order as a varargs array to log.
	 */
	public static void d(Object a) {
		log(a);
	}

	public static void d(Object a, Object b) {
		log(a, b);
	}


	public static void d(Object a, Object b, Object c) {
		log(a, b, c);
	}


	public static void d(Object a, Object b, Object c, Object d) {
		log(a, b, c, d);
	}


	public static void d(Object a, Object b, Object c, Object d, Object e) {
		log(a, b, c, d, e);
	}


	public static void d(Object a, Object b, Object c, Object d, Object e, Object f) {
		log(a, b, c, d, e, f);
	}


	public static void d(Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
		log(a, b, c, d, e, f, g);
	}


	public static void d(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
		log(a, b, c, d, e, f, g, h);
	}


}
