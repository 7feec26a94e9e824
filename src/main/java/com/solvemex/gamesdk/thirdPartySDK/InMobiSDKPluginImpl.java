/*
 * Connects install broadcasts and start-up to the InMobi library. trackerInstall hands the intent
 * to InMobi's own IMAdTrackerReceiver along with the stored Context, and onCreate initializes
 * InMobi with the app id from the string resource com_7725_inmobi_appid.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.inmobi.commons.InMobi;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;
import com.solvemex.gamesdk.util.RHelper;

public class InMobiSDKPluginImpl implements IInMobiAdvertisementTracker,
		ISDKPluginLifeCycle {

	private static InMobiSDKPluginImpl _inMobiSDKPluginImplSingleton;
	private static Context _context;

	public static InMobiSDKPluginImpl getSingleton(Context context) {

		if (_inMobiSDKPluginImplSingleton == null) {
			_inMobiSDKPluginImplSingleton = new InMobiSDKPluginImpl();
		}

		_context = context;

		return _inMobiSDKPluginImplSingleton;
	}

	@Override
	public void trackerInstall(Intent intent) {
		new IMAdTrackerReceiver().onReceive(_context, intent);
	}

	@Override
	public void onCreate() {
		// The stored Context must be an Activity or this cast throws ClassCastException, so the
		// last getSingleton call has to pass an Activity.
		InMobi.initialize((Activity) _context, _context
				.getString(RHelper
						.getStringResIDByName(_context, "com_7725_inmobi_appid")));
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onResume()
	{

	}
	@Override
	public void onDestroy() {
	}
}
