/*
 * The 7725 account screen that LoginProActivity hands over to. The name and password go to the
 * server on a background thread, whose JSON answer (null when there was none) comes back to
 * LoginHandler on the main thread. Code 1 keeps the user, starts the heartbeat and hands the "user"
 * extra to the listener stored in LoginProActivity; any other answer is shown and the screen stays.
 */
package com.solvemex.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.manager.HeartManager;
import com.solvemex.gamesdk.manager.OtherManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.Toasts;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	Context context;
	Handler handler;
	UserManager userManager;
	EditText et_login_input_username;
	EditText et_login_input_pass;
	Button btn_login;

	@SuppressLint("HandlerLeak")
	final class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			btn_login.setEnabled(true);
			JSONObject result = (JSONObject) msg.obj;
			User user = userManager.parseJSON(result);
			if (user == null) { // Web err
				Toasts.makeText(context, RHelper.getStringResIDByName(context, "p7725_sdk_hint_login_fail"));
			} else if (user.getCode() == 1) {
				OtherManager.rememberCurrentUserName(context, user.getUsername()); // 保存当前登录用户
				UserDeclare.setUser(user);
				UserDeclare.saveUserToSP(context, result);
				UserManager.currentP7725User = user;
				HeartManager.getHeartManager(context).startHeartbeat();
				Intent intent = new Intent();
				intent.putExtra("user", user);
				LoginProActivity.succeed(intent);
				finish();
			} else { // 登录失败
				Toasts.makeText(context, user.getMessage());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		handler = new LoginHandler();
		userManager = new UserManager(context, handler);

		setContentView(RHelper.getLayoutResIDByName(context, "p7725_sdk_activity_login"));
		et_login_input_username = (EditText) findViewById(RHelper.getIdResIDByName(context, "et_login_input_username"));
		et_login_input_pass = (EditText) findViewById(RHelper.getIdResIDByName(context, "et_login_input_pass"));
		btn_login = (Button) findViewById(RHelper.getIdResIDByName(context, "btn_login"));
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login(et_login_input_username.getText().toString().trim(), et_login_input_pass.getText().toString());
			}
		});
	}

	/**
	 * The button stays disabled until the answer arrives, so one login runs at a time.
	 */
	private void login(final String username, final String password) {
		if ("".equals(username)) {
			Toasts.makeText(context, RHelper.getStringResIDByName(context, "p7725_sdk_text_no_username"));
		} else if ("".equals(password)) {
			Toasts.makeText(context, RHelper.getStringResIDByName(context, "p7725_sdk_text_no_password"));
		} else {
			btn_login.setEnabled(false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					handler.obtainMessage(0, userManager.login(username, password)).sendToTarget();
				}
			}).start();
		}
	}

	/**
	 * Stores the listener and code where LoginProActivity.succeed reads them, then starts the screen.
	 */
	public static void login(int requestCode, ITopSDKEventsListener callBack, Activity activity) {
		LoginProActivity.lastCallBack = callBack;
		LoginProActivity.resultCode = requestCode;
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
	}
}
