// Stand-in for the InMobi ad library: logs what it is asked, sends nothing.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public class InMobi {

	public static void initialize(Activity activity, String appId) {
		Log.i("InMobi", "initialize(" + activity.getClass().getSimpleName() + ", " + appId + ")");
	}
}
