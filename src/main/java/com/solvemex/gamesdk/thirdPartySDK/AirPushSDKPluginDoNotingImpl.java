/*
 * No-op install tracker that the container returns when AirPush tracking is disabled, so callers
 * can call trackerInstall without checking; one shared instance is created lazily.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Intent;

public class AirPushSDKPluginDoNotingImpl implements
		IAirPushAdvertisementTracker {

	private static AirPushSDKPluginDoNotingImpl _airPushSDKPluginDoNotingImplSingleton;

	public static AirPushSDKPluginDoNotingImpl getSingleton() {

		if (_airPushSDKPluginDoNotingImplSingleton == null) {
			_airPushSDKPluginDoNotingImplSingleton = new AirPushSDKPluginDoNotingImpl();
		}

		return _airPushSDKPluginDoNotingImplSingleton;
	}

	@Override
	public void trackerInstall(Intent intent) {

	}
}
