package com.sebbia.utils;

/**
 * Stand-in for the outside library com.sebbia.utils: logging wrapper that forwards to
 * android.util.Log under one tag while LOG_ENABLED is set.
 */
public class Log {
	private static final String TAG = "Cribbage";

	public static boolean LOG_ENABLED = false;

	public static void d(String msg) {
		if (LOG_ENABLED)
			android.util.Log.d(TAG, msg);
	}

	public static void i(String msg) {
		if (LOG_ENABLED)
			android.util.Log.i(TAG, msg);
	}

	public static void w(String msg) {
		if (LOG_ENABLED)
			android.util.Log.w(TAG, msg);
	}

	public static void v(String msg) {
		if (LOG_ENABLED)
			android.util.Log.v(TAG, msg);
	}

	public static void e(String msg) {
		if (LOG_ENABLED)
			android.util.Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		if (LOG_ENABLED)
			android.util.Log.e(TAG, msg, t);
	}
}
