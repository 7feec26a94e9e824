/*
 * Runs the bind account screen inside the given activity. It replaces the activity's content with
 * the binding layout and checks the form. A valid form is sent on a background thread to bind a
 * new username, password and email to the quick login account. On code 13 it saves the new account
 * to XML, the SD card and shared preferences, and makes it the current user while keeping the
 * previous server and role. It may also clear the stored quick login data. The outcome goes back
 * through IHandleResult as a Message: what 1 for success, 3 for any other code, 4 when no user
 * could be parsed.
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

import com.solvemex.gamesdk.UserDeclare;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.interfa.IHandleResult;
import com.solvemex.gamesdk.manager.OtherManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.SDCardUtil;
import com.solvemex.gamesdk.util.Toasts;
import com.solvemex.gamesdk.view.TitleView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 绑定账号
 */
public class BindingAccount {
	private EditText _mUsernameEditText;
	private EditText _mPasswordEditText;
	private EditText _mPasswordAgainEditText;
	private EditText _mEmailEditText;
	private Button _mBindingButton;
	private Button _mBackButton;
	private TitleView _mTitleView;

	/**
	 * context must be an Activity, or the cast throws ClassCastException. findView must run before
	 * initView, because initView uses the views it looks up.
	 */
	public BindingAccount(Context context, String bindUsername, Handler handler, final IHandleResult iHandleResult) {
		final Activity activity = (Activity) context;
		final UserManager userManager = new UserManager(context, handler);
		findView(activity);
		initView(bindUsername, iHandleResult, activity, userManager);
	}

	private void findView(Activity activity) {
		activity.setContentView(RHelper.getLayoutResIDByName(activity, "p7725_sdk_view_binding"));
		_mUsernameEditText = (EditText) activity.findViewById(RHelper.getIdResIDByName(activity, "binding_username"));
		_mPasswordEditText = (EditText) activity.findViewById(RHelper.getIdResIDByName(activity, "binding_password"));
		_mPasswordAgainEditText = (EditText) activity.findViewById(RHelper.getIdResIDByName(activity, "binding_password_again"));
		_mEmailEditText = (EditText) activity.findViewById(RHelper.getIdResIDByName(activity, "binding_email"));
		_mBindingButton = (Button) activity.findViewById(RHelper.getIdResIDByName(activity, "binding_ok"));
		_mBackButton = (Button) activity.findViewById(RHelper.getIdResIDByName(activity, "binding_back"));
		_mTitleView = (TitleView) activity.findViewById(RHelper.getIdResIDByName(activity, "binding_title"));
	}

	private void initView(final String bindUsername, final IHandleResult iHandleResult, final Activity activity, final UserManager userManager) {
		_mTitleView.mNameTextView.setText(RHelper.getStringResIDByName(activity, "p7725_sdk_tv_binding_title"));

		_mBindingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = _mUsernameEditText.getText().toString().trim();
				// Checks run in order: username, password, confirmation, email, then whether the
				// two passwords match. The first failure shows one toast and stops, so a tap never
				// shows more than one message.
				if(username == null || username.equals("")){
					Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_username")));
				}else{
					String password = _mPasswordEditText.getText().toString().trim();
					if(password == null || password.equals("")){
						Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_password")));
					}else{
						String password_sure = _mPasswordAgainEditText.getText().toString().trim();
						if(password_sure == null || password_sure.equals("")){
							Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_password_sure")));
						}else{
							String email = _mEmailEditText.getText().toString().trim();
							if(email == null || email.equals("")){
								Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_email")));
							}else{
								if(!password_sure.equals(password)){
									Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_password2")));
								}else{
									// The username is lowercased before sending; the passwords and
									// email are sent only trimmed.
									bingdingQuickLoginRequest(username.toLowerCase(), password, email, bindUsername, iHandleResult, userManager, activity);
								}
							}
						}
					}
				}

			}
		});

		_mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back just finishes the activity; nothing is posted to iHandleResult.
				activity.finish();
			}
		});
	}

	private void bingdingQuickLoginRequest(final String username, final String password, final String email, final String quickLoginUsername, 
			final IHandleResult iHandleResult, final UserManager userManager, final Activity activity){
		// Shows the activity's managed dialog 1 on the UI thread before the worker starts.
		activity.showDialog(1);
		// A single Message is filled in by the worker thread. The user goes into its data only
		// when parsing succeeded.
		final Message message = new Message();
		new Thread(new Runnable() {
			public void run() {
				//绑定账号
				JSONObject jsonObject = userManager.bindingAccount(username, password, email, quickLoginUsername);
				User user = userManager.parseJSON(jsonObject);
				if(user != null){
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", user);
					message.setData(bundle);
					// Only code 13 is treated as success; every other code ends as what 3.
					if(user.getCode() == 13){
						
						//1.将用户新建的账号存入xml，作为绑定时的登录账号
						userManager.saveDataToXML(jsonObject, username);
						
						// 判断将要删除的数据是否当前使用用户
						HashMap<String, Object> hashMap = userManager.getQuickLoginData();
						String quickLoginJson = (String) hashMap.get("user_json");
						boolean isBinding = (Boolean) hashMap.get("is_binding");
						User quickLoginUser = userManager.parseJSON(quickLoginJson);
						String userName = UserManager.getCurrentName(activity);
						// Clears the stored quick login data only if the quick login account is
						// the current one and is not yet bound.
						if (user!=null && userName.equals(quickLoginUser.getUsername()) && !isBinding) {
							userManager.saveQuickLoginData(null, true);
						}

						//3.将数据存储到SDCard
						SDCardUtil sdCardUtil = new SDCardUtil();
						sdCardUtil.saveDataBySDCard(jsonObject, username);
						
						//4.将绑定的账号用户名写到用户数据
						OtherManager.rememberCurrentUserName(activity, username);
						
						//为使绑定后仍然显示之前存储的serverid，roleid，rolename
						User userCurrent = UserDeclare.getUser(activity);
						user.setServerid(userCurrent.getServerid());
						user.setRoleid(userCurrent.getRoleid());
						user.setRolename(userCurrent.getRolename());
						// Replaces the in-memory current user only after the server and role
						// fields have been copied in.
						UserDeclare.setUser(user);
						
						UserDeclare.saveUserToSP(activity, jsonObject);
						message.what = 1;
					}else{
						message.what = 3;
					}
				}else{
					message.what = 4;
				}
				// The result is posted only when a receiver was given; with null the thread ends
				// and the outcome is dropped.
				if(iHandleResult != null){
					iHandleResult.postResult(message);
				}
			}
		}).start();
	}

}
