package com.solvemex.gamesdk;

import android.content.Context;

import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.manager.OtherManager;
import com.solvemex.gamesdk.manager.UserManager;

import org.json.JSONObject;

/**
 * The signed-in user: kept in memory, and its login answer in the "p7725sdk_user" preferences
 * so a restarted process finds it again.
 */
public class UserDeclare {

	private static User user;

	public static void setUser(User u) {
		user = u;
	}

	public static User getUser(Context context) {
		if (user == null) {
			user = new UserManager(context, null).parseJSON(
					context.getSharedPreferences(OtherManager.SP_NAME, Context.MODE_PRIVATE).getString("user_json", ""));
		}
		return user;
	}

	public static void saveUserToSP(Context context, JSONObject json) {
		context.getSharedPreferences(OtherManager.SP_NAME, Context.MODE_PRIVATE).edit()
				.putString("user_json", json.toString()).commit();
	}

	public static boolean isLogin(Context context) {
		return getUser(context) != null;
	}
}
