package com.solvemex.gamesdk.manager;

import android.content.Context;

public class OtherManager {

	/** The SDK's user preferences (UserDeclare and UserManager keep theirs here too) */
	public static final String SP_NAME = "p7725sdk_user";

	public static void rememberCurrentUserName(Context context, String name) {
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString("current_name", name).commit();
	}

	public static void setAuto(Context context, boolean auto) {
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean("auto_login", auto).commit();
	}
}
