/*
 * Runs the change password screen inside the given activity. It shows the account name, checks
 * that both password fields are filled and sends the change on a background thread. On code 7 it
 * saves the account to XML, the SD card and shared preferences, and replaces the current user
 * while keeping its server and role. The result goes to IHandleResult as a Message: what 8 for
 * success, 9 for any other or unparsable reply, 3 when no reply came back.
 */
package com.solvemex.gamesdk.floats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvemex.gamesdk.UserDeclare;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.interfa.IHandleResult;
import com.solvemex.gamesdk.manager.OtherManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.SDCardUtil;
import com.solvemex.gamesdk.util.Toasts;
import com.solvemex.gamesdk.view.TitleView;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePassword {
	private TextView _mUsernameTextView;
	private EditText _mPasswordEditText;
	private EditText _mPasswordNewEditText;
	private Button _mOkButton;
	private Button _mBackButton;
	private TitleView _mTitleView;

	/**
	 * context must be an Activity, or the cast throws. findView sets the layout and looks up the
	 * views before initView wires them.
	 */
	public ChangePassword(Context context, Handler handler, final IHandleResult iHandleResult) {
		final Activity activity = (Activity) context;
		final UserManager userManager = new UserManager(activity, handler);
		findView(activity);
		initView(iHandleResult, activity, userManager);
	}

	private void findView(Activity activity) {
		activity.setContentView(RHelper.getLayoutResIDByName(activity, "p7725_sdk_view_changepass"));
		_mUsernameTextView = (TextView) activity.findViewById(RHelper.getIdResIDByName(activity, "change_password_username"));
		_mPasswordEditText = (EditText) activity.findViewById(RHelper.getIdResIDByName(activity, "change_password_password_old"));
		_mPasswordNewEditText = (EditText) activity.findViewById(RHelper.getIdResIDByName(activity, "change_password_password_new"));
		_mOkButton = (Button) activity.findViewById(RHelper.getIdResIDByName(activity, "change_password_ok"));
		_mBackButton = (Button) activity.findViewById(RHelper.getIdResIDByName(activity, "change_password_back"));
		_mTitleView = (TitleView) activity.findViewById(RHelper.getIdResIDByName(activity, "change_password_title"));
	}

	private void initView(final IHandleResult iHandleResult, final Activity activity, final UserManager userManager) {
		_mTitleView.mNameTextView.setText(RHelper.getStringResIDByName(activity, "p7725_sdk_tv_changepass"));
		User user = UserDeclare.getUser(activity);
		// Facebook accounts with a bound username show that name, and all others show the current
		// name from UserManager. This shown text is later sent as the username, so it decides
		// which account is changed.
		if ("facebook".equals(user.getChannel()) && !"".equals(user.getBind_username())) {
			_mUsernameTextView.setText(user.getBind_username());
		}else {
			_mUsernameTextView.setText(UserManager.getCurrentName(activity));
		}
		_mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = _mPasswordEditText.getText().toString().trim();
				// Only emptiness is checked, old password first and then the new one; each failure
				// shows a long toast and stops.
				if(password == null || password.equals("")){
					Toasts.makeTextLong(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_password")));
				}else{
					String passwordNew = _mPasswordNewEditText.getText().toString().trim();
					if(passwordNew == null || passwordNew.equals("")){
						Toasts.makeTextLong(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_password_new")));
					}else{
						changePassword(_mUsernameTextView.getText().toString(), password, passwordNew, activity, userManager, iHandleResult);
					}
				}
			}
		});
		
		_mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	private void changePassword(final String username, final String password, final String passwordNew, final Activity activity, final UserManager userManager, final IHandleResult iHandleResult){
		activity.showDialog(1);
		// Message.obtain takes a Message from the shared pool instead of allocating one.
		final Message message = Message.obtain();
		new Thread(new Runnable() {
			public void run() {
				// Blocking network call on the worker thread; a null reply leads to what 3.
				JSONObject jsonObject = userManager.changePassword(username, password, passwordNew);
				if(jsonObject != null){
					Bundle bundle = new Bundle();
					User user = userManager.parseJSON(jsonObject);
					// Code 7 alone counts as success; a null parse or any other code leads to what
					// 9.
					if(user != null && user.getCode() == 7){
						
						//1.将账号数据存入xml
						userManager.saveDataToXML(jsonObject, username);
						
						// Remembers the username that was sent, which for Facebook users is the
						// bound name shown on screen.
						OtherManager.rememberCurrentUserName(activity, username);
						//保留之前存储的serverid，roleid，rolename
						User userCurrent = UserDeclare.getUser(activity);
						// Copies server id, role id and role name from the user held before the
						// change into the parsed user.
						user.setServerid(userCurrent.getServerid());
						user.setRoleid(userCurrent.getRoleid());
						user.setRolename(userCurrent.getRolename());
						
						//3.将数据存储到SDCard
						SDCardUtil sdCardUtil = new SDCardUtil();
						sdCardUtil.saveDataBySDCard(jsonObject, username);
						
						// setUser follows the copies, so the in-memory user keeps the previous
						// server and role.
						UserDeclare.setUser(user);
						UserDeclare.saveUserToSP(activity, jsonObject);
						message.what = 8;
						
					}else{
						message.what = 9;
					}
					// Attached for both 8 and 9, so on 9 the user in the bundle may be null.
					bundle.putSerializable("user", user);
					message.setData(bundle);
				}else{
					message.what = 3;
				}
				// Posted only when a receiver was given; with null the outcome is dropped.
				if(iHandleResult != null){
					iHandleResult.postResult(message);
				}
			}
		}).start();
	}

}
