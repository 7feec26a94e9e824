/*
 * Activity-style lifecycle hooks that a host forwards to each tracking plugin.
 */
package com.solvemex.gamesdk.thirdPartySDK;

public interface ISDKPluginLifeCycle {
	
	public abstract void onCreate();
	
	public abstract void onStart();
	
	public abstract void onStop();
	
	public abstract void onDestroy();
	
	public abstract void onResume();
	 
}
