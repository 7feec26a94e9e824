/*
 * No-op plugin that the container returns when BearMedia tracking is disabled; every method ignores
 * its arguments. One instance is created lazily and shared.
 */
package com.solvemex.gamesdk.thirdPartySDK;

public class BearMediaSDKPluginDoNotingImpl implements ISDKPluginLifeCycle {

	private static BearMediaSDKPluginDoNotingImpl _singleton;

	public static BearMediaSDKPluginDoNotingImpl getSingleton() {

		if (_singleton == null) {
			_singleton = new BearMediaSDKPluginDoNotingImpl();
		}

		return _singleton;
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
