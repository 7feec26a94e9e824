// Stand-in for Google Analytics' EasyTracker: logs the activity stops it is told about, sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStop(Activity activity) {
		Log.i("EasyTracker", "activityStop(" + activity.getClass().getSimpleName() + ")");
	}
}
