/*
 * Tracker contract that receives the install-referrer broadcast.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Intent;

public interface IAirPushAdvertisementTracker {

	public abstract void trackerInstall(Intent intent);
}
