/*
 * No-op plugin that the container returns when InMobi tracking is disabled; every method ignores
 * its arguments. One instance is created lazily and shared.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Intent;

public class InMobiSDKPluginDoNotingImpl implements IInMobiAdvertisementTracker, ISDKPluginLifeCycle {

	private static InMobiSDKPluginDoNotingImpl _singleton;

	public static InMobiSDKPluginDoNotingImpl getSingleton() {

		if (_singleton == null) {
			_singleton = new InMobiSDKPluginDoNotingImpl();
		}

		return _singleton;
	}

	@Override
	public void trackerInstall(Intent intent) {
	}

	@Override
	public void onCreate() {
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
