/*
 * Starts KuADCPA tracking in onCreate with an app id and key read from string resources; the other
 * hooks are empty. The Context is the one passed to the most recent getSingleton call.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Context;

import com.kuadcpa.KuADCPA;
import com.solvemex.gamesdk.util.RHelper;

public class KuADCPASDKPluginImpl implements ISDKPluginLifeCycle {
	
	private static KuADCPASDKPluginImpl _kuADCPASDKPluginImplSingleton;
	private static Context _context;

	public static KuADCPASDKPluginImpl getSingleton(Context context) {

		if (_kuADCPASDKPluginImplSingleton == null) {
			_kuADCPASDKPluginImplSingleton = new KuADCPASDKPluginImpl();
		}

		_context = context;

		return _kuADCPASDKPluginImplSingleton;
	}

	@Override
	public void onCreate() {
		System.out.println("KuADCPASDKPluginImpl        onCreate");
		String appID = _context.getString(RHelper.getStringResIDByName(_context, "com_7725_kuadcpa_appid"));
		String appKey = _context.getString(RHelper.getStringResIDByName(_context, "com_7725_kuadcpa_appkey"));
		// Both calls run every time onCreate does, so a second onCreate initializes and starts
		// tracking again.
		KuADCPA.initialize(_context, appID, appKey);
		KuADCPA.startTracking();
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
