/*
 * Tracker contract that receives the install-referrer broadcast.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Intent;

public interface IInMobiAdvertisementTracker {

	public abstract void trackerInstall(Intent intent);
}
