/*
 * No-op plugin that the container returns when KuADCPA tracking is disabled; every method ignores
 * its arguments. One instance is created lazily and shared.
 */
package com.solvemex.gamesdk.thirdPartySDK;

public class KuADCPASDKPluginDoNotingImpl implements ISDKPluginLifeCycle {

	private static KuADCPASDKPluginDoNotingImpl _singleton;

	public static KuADCPASDKPluginDoNotingImpl getSingleton() {

		if (_singleton == null) {
			_singleton = new KuADCPASDKPluginDoNotingImpl();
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
