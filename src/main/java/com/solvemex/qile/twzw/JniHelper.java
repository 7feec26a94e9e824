/*
 * Static bridge between the game's native code and an SDK handler object. Native methods are
 * declared for the native library to implement, and each static Java method logs and then forwards
 * its call to Static_SDKHandler. That handler must be assigned before any forwarding method runs:
 * only showExitGameAlert checks for null, and the others throw NullPointerException without it.
 * The handler's Context also drives the version lookups and the network and Wi-Fi checks. Two
 * static fields cache the version code and hold a resource path.
 */
package com.solvemex.qile.twzw;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class JniHelper {
	/**
	 * Shared by every static method here, and it stays null until other code assigns an
	 * implementation.
	 */
	public static JniHelperInterFace Static_SDKHandler = null;
	/**
	 * Zero or less means not yet cached, and getCurrentVersionCode fills it on demand.
	 */
	public static int static_runningVersion= 0;
	/**
	 * Returned unchanged by getDiffResourcePath, and it stays empty until assigned.
	 */
	public static String static_diffResourcePath = "";
	/**
	 * These are declared without bodies; the loaded native library must supply implementations
	 * that match these exact signatures.
	 */
	public static native void shareGameCallback();
	public static native void playVideoCallback();
	public static native void saveLoginInfo(String openid, String timestamp, String token, boolean isRemember);
	public static native int getGameLibVersion();
	public static native void registKeypadListenor();
	
	public static boolean showExitGameAlert() {
		Log.i("kot", " -------------------- JniHelper:showExitGameAlert()");
		// This is the only null-guarded entry point: with no handler it returns false rather than
		// throwing.
		if(null == Static_SDKHandler) {
			Log.i("kot", " -------------------- Static_SDKHandler is null");
			return false;
		} else {
			Log.i("kot", " -------------------- Static_SDKHandler is not null");
			return Static_SDKHandler.showExitGameAlert();
		}
	}
	
	public static void PlatformLogin(boolean autoLogin) {
		System.out.println(" -------------------- JniHelper : PlatformLogin");
		// Like the other forwarding methods, this assumes the handler is set, and the log line
		// prints before any failure.
		Static_SDKHandler.PlatformLogin(autoLogin);
	}
	
	/**
	 * The arguments are logged and then forwarded in the same order, and no amount is checked
	 * here.
	 */
	public static void rechargeFixedGem(String storeName,String serverID, String roleName, String channel, int pid, int level, int money, int getGem, int additionalGem) {
		System.out.println(" -------------------- JniHelper : rechargeFixedGem");
		System.out.println("------------------------    storeName = " + storeName);
		System.out.println("------------------------     serverID = " + serverID);
		System.out.println("------------------------     roleName = " + roleName);
		System.out.println("------------------------      channel = " + channel);
		System.out.println("------------------------          pid = " + pid);
		System.out.println("------------------------        level = " + level);
		System.out.println("------------------------        money = " + money);
		System.out.println("------------------------       getGem = " + getGem);
		System.out.println("------------------------additionalGem = " + additionalGem);
		Static_SDKHandler.rechargeFixedGem(storeName,serverID,roleName,channel,pid,level,money,getGem,additionalGem);
	}
	
	public static void shareGame(String title, String explain, String description, String apkUrl, String iconUrl) {
		System.out.println(" -------------------- JniHelper : shareGame");
		Static_SDKHandler.shareGame(title, explain, description, apkUrl, iconUrl);
	}

	public static void PlatformExitGame() {
		System.out.println(" -------------------- JniHelper : PlatformExitGame");
		Static_SDKHandler.PlatformExitGame();
	}
	
	public static void playVideo(String movieName) {
		Static_SDKHandler.playVideo(movieName);
	}
	
	public static void PlatformLoginServer(int serverID) {
		System.out.println(" -------------------- JniHelper : PlatformLoginServer");
		Static_SDKHandler.PlatformLoginServer(serverID);
	}

	public static void PlatformLevelUp(int level) {
		System.out.println(" -------------------- JniHelper : PlatformLevelUp");
		Static_SDKHandler.PlatformLevelUp(level);
	}
	
	public static void PlatformUpdateNickName(int pid, String nickName) {
		System.out.println(" -------------------- JniHelper : PlatformUpdateNickName");
		Static_SDKHandler.PlatformUpdateNickName(pid, nickName);
	}
	
	public static void PlatformRechargeResult(boolean result, String msg) {
		System.out.println(" -------------------- JniHelper : PlatformRechargeResult");
		Static_SDKHandler.PlatformRechargeResult(result, msg);
	}
	
	public static boolean userSDK() {
		System.out.println(" -------------------- JniHelper : userSDK");
		return Static_SDKHandler.userSDK();
	}

	public static String getToken() {
		System.out.println(" -------------------- JniHelper : getToken");
		return Static_SDKHandler.getToken();
	}
	
	public static String getTimestamp() {
		System.out.println(" -------------------- JniHelper : getTimestamp");
		return Static_SDKHandler.getTimestamp();
	}
	
	public static String getOpenID() {
		System.out.println(" -------------------- JniHelper : getOpenID");
		return Static_SDKHandler.getOpenID();
	}
	public static int getCurrentVersionCode() {
    	// A failed lookup leaves 0, so the next call retries instead of caching the failure.
    	if( static_runningVersion <= 0 )
    	{
    		static_runningVersion = getPlatformVersionCode();
    	}
    	return static_runningVersion;
    }
	
    public static int getPlatformVersionCode() {

		int versionCode = 0;
		try {
			// Any exception, including a null handler or a missing package, is caught and yields
			// versionCode 0.
			PackageInfo pi = Static_SDKHandler.GetContext().getPackageManager().getPackageInfo(Static_SDKHandler.GetContext().getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
 
	public static String getPlatformVersionName() {

		String versionName = "";
		try {
			// This is the same lookup as getPlatformVersionCode, and on any exception the empty
			// string is returned.
			PackageInfo pi = Static_SDKHandler.GetContext().getPackageManager().getPackageInfo(Static_SDKHandler.GetContext().getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
    public static void updateVersion(String url) {
    	System.out.println(" -------------------- JniHelper : updateVersion");
    	Static_SDKHandler.updateVersion(url);
    }
	
	public static String GetDeviceMac() {
		System.out.println(" -------------------- JniHelper : GetDeviceMac");

		WifiManager wifiMgr = (WifiManager) Static_SDKHandler.GetContext().getSystemService(Activity.WIFI_SERVICE); 
		// Returns an empty string when there is no Wi-Fi manager or no connection info, and
		// otherwise whatever getMacAddress reports.
		WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
		return (info != null ?  info.getMacAddress(): "");
	}

	public static boolean isNetworkAvailable() {
		System.out.println(" -------------------- JniHelper : isNetworkAvailable");
		boolean result = false;
		ConnectivityManager cnMgr = (ConnectivityManager) Static_SDKHandler.GetContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
		// A null active network means none is up, which gives false; otherwise the result comes
		// from isAvailable.
		NetworkInfo activeNetInfo = cnMgr.getActiveNetworkInfo();
		
		if (activeNetInfo != null) {
			result = activeNetInfo.isAvailable();
		} else {
			result = false;
		}

		return result;
	}

	public static boolean isWifiAvailable() {
		System.out.println(" -------------------- JniHelper : isWifiAvailable");
		boolean result = false;
		// Checks only the Wi-Fi network type, so this can be false while another network, such as
		// mobile data, is active.
		NetworkInfo wifiInfo = ((ConnectivityManager)Static_SDKHandler.GetContext().getSystemService(Activity.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (wifiInfo != null) {
			result = wifiInfo.isAvailable();
		} else {
			result = false;
		}

		return result;
	}
	
	public static String getDiffResourcePath() {
		Log.i("KingOfTower", "getDiffResourcePath");
		Log.i("KingOfTower", "static_diffResourcePath = "+static_diffResourcePath);
		return static_diffResourcePath;
	}
	/**
	 * Forwards the message to the handler unchanged, leaving all handling to the implementation.
	 */
	public static void KOTCrash(String msg)
	{
		System.out.println(" -------------------- JniHelper : KOTCrash");
		Static_SDKHandler.KOTCrash(msg);

	}
}
