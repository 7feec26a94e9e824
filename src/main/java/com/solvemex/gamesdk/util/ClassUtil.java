package com.solvemex.gamesdk.util;

import android.content.Context;
import android.content.Intent;

public class ClassUtil {

	/** The app's launcher activity class, null when none is found. */
	public static Class<?> startToActivity(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			return null;
		}
	}
}
