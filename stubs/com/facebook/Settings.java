// Stand-in for the Facebook SDK's Settings (sign-in service): logs install publishing and holds the user "me" answers.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {

	public static String standInUserId = "100000000000001";
	public static String standInUserName = "Facebook Tester";

	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("Settings", "publishInstallAsync(" + applicationId + ")");
	}
}
