/*
 * No-op plugin that the container returns when Mobvista tracking is disabled; every method ignores
 * its arguments. One instance is created lazily and shared.
 */
package com.solvemex.gamesdk.thirdPartySDK;

public class MobvistaSDKPluginDoNotingImpl implements ISDKPluginLifeCycle {

	private static MobvistaSDKPluginDoNotingImpl _singleton;

	public static MobvistaSDKPluginDoNotingImpl getSingleton() {

		if (_singleton == null) {
			_singleton = new MobvistaSDKPluginDoNotingImpl();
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
