// Stand-in for MobileAppTracker (install and purchase tracking): logs what it is asked, sends nothing.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

	private static final String TAG = "MobileAppTracker";

	public MobileAppTracker(Context context, String advertiserId, String key) {
		Log.i(TAG, "MobileAppTracker(" + advertiserId + ", " + key + ")");
	}

	public void trackInstall() {
		Log.i(TAG, "trackInstall()");
	}

	public void trackAction(String event) {
		Log.i(TAG, "trackAction(" + event + ")");
	}

	/**
	 * Only logs the purchase details; the real tracker reports the event to its service.
	 */
	public void trackAction(String event, double revenue, String currency, String refId, String category, String itemId) {
		Log.i(TAG, "trackAction(" + event + ", " + revenue + ", " + currency + ", " + refId + ", " + category + ", " + itemId + ")");
	}
}
