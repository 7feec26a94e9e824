/*
 * Channel adapter joining the game to the 7725 SDK (com.solvemex.gamesdk). SDKinit keeps the game
 * activity; the signed-in user comes back from the SDK login screen.
 */
package com.solvemex.qile.twzw;

import android.content.Intent;

import com.solvemex.gamesdk.DepositsActivity;
import com.solvemex.gamesdk.ITopSDKEventsListener;
import com.solvemex.gamesdk.LoginProActivity;
import com.solvemex.gamesdk.UserDeclare;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.floats.FloatManager;
import com.solvemex.gamesdk.manager.HeartManager;
import com.solvemex.gamesdk.util.Toasts;

/**
 * Lazy singleton. It keeps the game activity set by SDKinit and the user from the last login.
 * SDKinit must run before any method that reads activity, or that method dereferences null.
 */
public class PlatformSDK extends PlatfomSDKInterface {
	private static final int REQUEST_LOGIN = 1;
	private static PlatformSDK instance;
	private KingOfTower activity;
	// The user of the latest SDK login, null before it
	private User user;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized PlatformSDK getInstance() {
		if (instance == null) {
			instance = new PlatformSDK();
		}
		return instance;
	}

	// The game signs in through the SDK
	public static boolean userSDK() {
		return true;
	}

	// The game activity, which the SDK's screens start from and report to
	@Override
	public void SDKinit() {
		activity = KingOfTower.static_td;
	}

	@Override
	public void SDKShowLogin(boolean login) {
		// The SDK calls the listener when its login screen finishes. The listener reads the
		// signed-in User from the intent's "user" extra.
		LoginProActivity.login(REQUEST_LOGIN, new ITopSDKEventsListener() {
			@Override
			public void onEventDispatch(int code, Intent intent) {
				// user is replaced even when the extra is missing; a null user makes the three
				// getters below return empty strings.
				user = (User) intent.getSerializableExtra("user");
				// These values are copied into final locals now, so the GL-thread runnable sends
				// this login's values even if user changes before it runs.
				final String openId = getSDKOpen_id(), timestamp = getSDKTimestamp(), token = getSDKToken();
				// The native game side is called through runOnGLThread, so saveLoginInfo runs on
				// the cocos2d-x GL thread and not on the thread that delivered the login callback.
				activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						JniHelper.saveLoginInfo(openId, timestamp, token, false);
					}
				});
				FloatManager.init(activity, -1);
			}
		}, activity);
	}

	/**
	 * Before any login, each of these getters returns an empty string rather than null.
	 */
	public String getSDKToken() {
		return user == null ? "" : user.getAccesstoken();
	}

	public String getSDKTimestamp() {
		return user == null ? "" : user.getTimestamp();
	}

	public String getSDKOpen_id() {
		return user == null ? "" : user.getUid();
	}

	@Override
	public void SDKLoginServer(int serverID) {
		// Updates the SDK's stored user, not the user field. When UserDeclare.getUser returns
		// null, the update is skipped.
		User u = UserDeclare.getUser(activity);
		if (u != null) {
			u.setServerid(String.valueOf(serverID));
		}
	}

	@Override
	public void SDKUpdateNickName(int pid, String nickName) {
		User u = UserDeclare.getUser(activity);
		if (u != null) {
			u.setRoleid(String.valueOf(pid));
			u.setRolename(nickName);
		}
	}

	@Override
	public void SDKUpdateLevel(int level) {
		User u = UserDeclare.getUser(activity);
		if (u != null) {
			u.setLevel(level);
		}
	}

	@Override
	public void rechargeFixedGem(String storeName, String serverID, String roleName, String channel,
			int pid, int level, int money, int getGem, int additionalGem) {
		// The server, role name and role id are refreshed only when a stored user exists; the
		// payment starts either way. The product string is storeName:money:getGem, so for example
		// "gem60", 199 and 60 give "gem60:199:60".
		User u = UserDeclare.getUser(activity);
		if (u != null) {
			u.setServerid(serverID);
			u.setRolename(roleName);
			u.setRoleid(String.valueOf(pid));
		}
		// DepositsActivity checks the login and the role itself
		DepositsActivity.pay(activity, storeName + ":" + money + ":" + getGem);
	}

	@Override
	public void SDKRechargeReceive(boolean result, String msg) {
		Toasts.makeText(activity, msg);
	}

	@Override
	public void SDKonResume() {
		FloatManager.onResume();
	}

	@Override
	public void SDKonPause() {
		FloatManager.onPause();
	}

	@Override
	public void SDKonDestroy() {
		FloatManager.onDestroy();
	}

	// Ends the SDK session: heartbeat stops, float button goes
	@Override
	public void SDKExit() {
		// AccountTest checks that the heartbeat reports isRunning false after this call.
		HeartManager.getHeartManager(activity).stop();
		FloatManager.onDestroy();
	}

	public void shareGame(String title, String explain, String description, String apkUrl, String iconUrl) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		// Subject is the title; the body is explain, description and apkUrl on separate lines.
		send.putExtra(Intent.EXTRA_TEXT, explain + "\n" + description + "\n" + apkUrl);
		activity.startActivity(Intent.createChooser(send, title));
		// The game callback is posted as soon as the chooser is started, not when sharing
		// completes, so it is sent even if the player backs out of the chooser.
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JniHelper.shareGameCallback();
			}
		});
	}
}
