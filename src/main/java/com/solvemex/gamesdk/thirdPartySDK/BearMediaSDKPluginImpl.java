/*
 * Starts AppsFlyer install tracking in onCreate, with the key read from the string resource
 * com_7725_bearMedia_appid. getSingleton stores the caller's Context statically, so it must be
 * called before onCreate, and the other lifecycle hooks do nothing.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.solvemex.gamesdk.util.RHelper;

public class BearMediaSDKPluginImpl implements ISDKPluginLifeCycle {

	private static BearMediaSDKPluginImpl _bearMediaSDKPluginImplSingleton;
	private static Context _context;

	public static BearMediaSDKPluginImpl getSingleton(Context context) {

		if (_bearMediaSDKPluginImplSingleton == null) {
			_bearMediaSDKPluginImplSingleton = new BearMediaSDKPluginImpl();
		}

		_context = context;

		return _bearMediaSDKPluginImplSingleton;
	}

	@Override
	public void onCreate() {
		System.out.println("!!!!!!!!!!BearMediaSDKPluginImpl onCreate!!!!!!!!!!");
		AppsFlyerLib.setAppsFlyerKey(_context.getString(RHelper.getStringResIDByName(_context, "com_7725_bearMedia_appid")));
		AppsFlyerLib.sendTracking(_context.getApplicationContext());
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}
}
