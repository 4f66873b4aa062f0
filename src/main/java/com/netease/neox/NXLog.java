/*
 * Logs errors, module-prefixed info and exceptions with stack traces to Android's log, all under
 * tag NeoX.
 */
package com.netease.neox;

import android.util.Log;

public class NXLog {
	private static final String TAG = "NeoX";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(int module, String msg) {
		Log.i(TAG, "[" + module + "] " + msg);
	}

	public static void logException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}
