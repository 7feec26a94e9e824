/*
 * Writes debug messages to logcat under a fixed tag, or at a priority and tag the caller chooses.
 */
package com.solvemex.gamesdk.util;

import android.util.Log;

public class Print {

	public static void out(String msg) {
		Log.d("p7725sdk", String.valueOf(msg));
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}
}
