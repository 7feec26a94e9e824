// Stand-in for Mobvista's conversion tracker: logs what it is asked, sends nothing.
package com.mobvista;

import android.content.Context;
import android.util.Log;

public class Tracker {

	public static void conversionTrack(Context context, String appId) {
		Log.i("Tracker", "conversionTrack(" + appId + ")");
	}
}
