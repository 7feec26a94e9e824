/*
 * Shows short or long toasts from literal text or a string resource ID; each call shows the toast
 * at once and, as Toast requires, runs on a thread with a looper.
 */
package com.solvemex.gamesdk.util;

import android.content.Context;
import android.widget.Toast;

public class Toasts {

	public static void makeText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void makeText(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void makeTextLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void makeTextLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
}
