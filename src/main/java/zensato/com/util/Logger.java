/*
 * Writes every message under the one tag vpn, prefixing the caller's tag and, in the
 * three-argument forms, the method name, e.g. ConnectActivity.onReceive(): profile ...
 */
package zensato.com.util;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public class Logger {

	public static final String DEBUG_TAG = "vpn";

	public static void d(String tag, String message) {
		Log.d(DEBUG_TAG, tag + ": " + message);
	}

	public static void d(String tag, String method, String message) {
		Log.d(DEBUG_TAG, tag + "." + method + "(): " + message);
	}

	/**
	 * Passes the exception itself to Log, so its stack trace is printed too.
	 */
	public static void e(String tag, String method, Exception e) {
		Log.e(DEBUG_TAG, tag + "." + method + "()", e);
	}

	public static void e(String tag, String method, String message) {
		Log.e(DEBUG_TAG, tag + "." + method + "(): " + message);
	}
}
