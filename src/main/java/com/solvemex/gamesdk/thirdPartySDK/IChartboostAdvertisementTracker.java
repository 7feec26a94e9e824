/*
 * Tracker contract with a single hook for the host's back-press event.
 */
package com.solvemex.gamesdk.thirdPartySDK;

public interface IChartboostAdvertisementTracker {
	
	public abstract void onBackPressed();
}
