/*
 * Receives com.android.vending.INSTALL_REFERRER and hands the broadcast to the AirPush and InMobi
 * install trackers that the container picks.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ThirdPartySDKPluginsContainer container = ThirdPartySDKPluginsContainer.getSingleton(context);
		container.getAirPushAdvertisementTracker().trackerInstall(intent);
		container.getInMobiAdvertisementTracker().trackerInstall(intent);
	}
}
