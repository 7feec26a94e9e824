// Stand-in for the KuADCPA install tracker: logs what it is asked, sends nothing.
package com.kuadcpa;

import android.content.Context;
import android.util.Log;

public class KuADCPA {

	public static void initialize(Context context, String appId, String appKey) {
		Log.i("KuADCPA", "initialize(" + appId + ", " + appKey + ")");
	}

	public static void startTracking() {
		Log.i("KuADCPA", "startTracking()");
	}
}
