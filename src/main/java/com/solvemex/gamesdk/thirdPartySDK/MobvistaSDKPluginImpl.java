/*
 * Reports a conversion to Mobvista's Tracker using the advertiser app id from string resources.
 * Unlike the other plugins it reports from both onCreate and onResume, so a host that forwards
 * onCreate and then onResume makes two conversion calls.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Context;

import com.mobvista.Tracker;
import com.solvemex.gamesdk.util.Print;
import com.solvemex.gamesdk.util.RHelper;

public class MobvistaSDKPluginImpl implements ISDKPluginLifeCycle
{
	
	private static MobvistaSDKPluginImpl _mobvistaSDKPluginImplSingleton;
	private static Context _context;

	public static MobvistaSDKPluginImpl getSingleton(Context context) {

		if (_mobvistaSDKPluginImplSingleton == null) {
			_mobvistaSDKPluginImplSingleton = new MobvistaSDKPluginImpl();
		}

		_context = context;

		return _mobvistaSDKPluginImplSingleton;
	}

	@Override
	public void onCreate() {
		System.out.println("MobvistaSDKPluginImpl        onCreate");
		String appID = _context.getString(RHelper.getStringResIDByName(_context, "com_7725_advertiser_appid"));
		Print.out("com_7725_advertiser_appid: " + appID + "------------onCreate");
		Tracker.conversionTrack(_context, appID);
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
		// The id is read from resources again on every resume instead of being stored.
		String appID = _context.getString(RHelper.getStringResIDByName(_context, "com_7725_advertiser_appid"));
		Print.out("com_7725_advertiser_appid: " + appID + "------------onResume");
		Tracker.conversionTrack(_context, appID);
	}

	@Override
	public void onDestroy() {
	}

}
