// Stand-in for the AppsFlyer install tracker: logs what it is asked, sends nothing.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

	public static void setAppsFlyerKey(String key) {
		Log.i("AppsFlyerLib", "setAppsFlyerKey(" + key + ")");
	}

	public static void sendTracking(Context context) {
		Log.i("AppsFlyerLib", "sendTracking(" + context.getPackageName() + ")");
	}
}
