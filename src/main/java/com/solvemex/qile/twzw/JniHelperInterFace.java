/*
 * Contract that JniHelper forwards each native request to. The implementation supplies the Context
 * used for package and system-service lookups, and it performs login, payment, sharing, video,
 * update, exit and crash reporting. Arguments arrive exactly as JniHelper received them, with no
 * checks applied.
 */
package com.solvemex.qile.twzw;

import android.content.Context;

public interface JniHelperInterFace {

		public boolean showExitGameAlert();
		public Context GetContext();
		public void KOTCrash(String msg);
		public boolean userSDK();
		public String getToken();
		public String getTimestamp();
		public String getOpenID();
		public void shareGame(String title, String explain, String description, String apkUrl, String iconUrl);
		public void playVideo(String movieName);
		public void updateVersion(String url);
		public void PlatformLevelUp(int level);
		public void PlatformLogin(boolean autoLogin);
		public void PlatformExitGame();
		public void PlatformUpdateNickName(int pid, String nickName);
		public void PlatformLoginServer(int serverID);
		public void PlatformRechargeResult(boolean result, String msg);
		public void rechargeFixedGem( String storeName, String serverID, String roleName, String channel, int pid, int level, int money, int getGem, int additionalGem);
}
