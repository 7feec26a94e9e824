/*
 * Shows a sign-in screen with three routes: Facebook, the regular account screen, and a device
 * quick login. Each route runs its network call on a background thread, which posts a message code
 * to LoginHandler: 1 for success, 2 for a server refusal, 3 for no response, and 4 for a
 * quick-login account that was just created and is now logging in. On success the user goes to the
 * static listener stored by login(), a heartbeat starts and the screen finishes. Facebook sign-in
 * goes through the active Session, whose status callback fetches the Graph user once and submits
 * its id and JSON to the server.
 */
package com.solvemex.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.library.providers.downloads.Downloads;
import com.solvemex.gamesdk.common.Common;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.manager.HeartManager;
import com.solvemex.gamesdk.manager.OtherManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.thirdPartySDK.ISDKPluginLifeCycle;
import com.solvemex.gamesdk.thirdPartySDK.ThirdPartySDKPluginsContainer;
import com.solvemex.gamesdk.util.ImageLoader;
import com.solvemex.gamesdk.util.Print;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.Toasts;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LoginProActivity extends Activity {

	/**
	 * The same instance is added in onStart, removed in onStop and used to open the session, so
	 * every session change reaches updateView.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Pending Graph "me" request; while it is non-null, updateView starts no other request, and
	 * the dialog's back handler clears it after cancelling.
	 */
	RequestAsyncTask task;
	boolean is7725 = false;
	/**
	 * Set before the Facebook submit thread starts and cleared by every handler message, so only
	 * one submit runs at a time.
	 */
	boolean isLogining = false;
	Context context;
	UserManager userManager;
	ProgressDialog dialog;

	Button btn_to_login;
	Button btn_to_fblogin;
	Button btn_to_quick_login;
	boolean isEn = false;
	Handler handler;
	
	/**
	 * Must run before setupView, which reads context and isEn; it also creates the handler that
	 * every background thread posts to.
	 */
	private void init(){
		context = this;
		handler = new LoginHandler();
		userManager = new UserManager(context, handler);
		
		// Runs on its own thread; nothing here waits for it.
		getSdkRuntimeConf();
		Settings.publishInstallAsync(context,getResources().getString(RHelper.getStringResIDByName(context, "com_7725_facebookSdkApplicationId")));
		isActivity = true;
		isEn = isEn();
		
		// A long toast warns when the download provider authority is set but differs from the
		// app's package name.
		if(Downloads.AUTHORITY != null && !getPackageName().equals(Downloads.AUTHORITY)){
			System.out.println("getPackageName() : " + getPackageName());
			System.out.println("Downloads.AUTHORITY : " + Downloads.AUTHORITY);
			Toasts.makeTextLong(context, "p7725sdk_download.properties文件配置不正确，请检查！");
		}
	}
	
	/**
	 * Runs on the main thread and maps the what codes from loginResult and SubmitRunnble to UI
	 * actions; the parsed User sits under "user", which is absent for code 3.
	 */
	@SuppressLint("HandlerLeak") 
	final class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			isLogining = false;
			Bundle bundle = msg.getData();
			User user = (User) bundle.getSerializable("user");
			Intent intent;
			switch(msg.what){
			case 1:
				dismissDialod();
				HeartManager.getHeartManager(context).startHeartbeat();
				intent = new Intent();
				// Blanks the username on the user object before it is handed to the listener.
				user.setUsername("");
				intent.putExtra("user", user);
				if(lastCallBack != null){
					lastCallBack.onEventDispatch(resultCode, intent);
				}
				finish();
				break;
			case 2:
				dismissDialod();
				Toasts.makeText(context, user.getMessage());
				break;
			case 3:
				dismissDialod();
				Toasts.makeText(context, RHelper.getStringResIDByName(context, "p7725_sdk_hint_login_fail"));
				break;
			case 4:
				// Code 4 means quick login created an account, so its returned credentials go
				// through a normal login, whose result comes back here as 1, 2 or 3.
				login(user.getUsername(), user.getPassword());
				break;
			}
		}
	}

	/**
	 * Logs in on the server with the Facebook id. Success here is code 6, unlike code 1 for
	 * password login, and it also turns on automatic login for next time.
	 */
	private final class SubmitRunnble implements Runnable {

		String openuid, openidinfo;

		public SubmitRunnble(String openuid, String openidinfo) {
			this.openuid = openuid;
			this.openidinfo = openidinfo;
		}

		@Override
		public void run() {
			UserManager userManager = new UserManager(context, handler);
			JSONObject result = userManager.openLogin(openuid, openidinfo, null, null, null);
			
			if (result != null) {
				Message msg = Message.obtain();
				
				Bundle bundle = new Bundle();
				User user = userManager.parseJSON(result);
				UserManager.currentP7725User = user;
				if(user != null && user.getCode() == 6){
					msg.what = 1;
					OtherManager.rememberCurrentUserName(context, user.getUsername()); // 保存当前登录用户
					OtherManager.setAuto(context, true); // 下次授权登录
					UserDeclare.setUser(user);
					UserDeclare.saveUserToSP(context, result);
				}else{
					msg.what = 2;
				}
				bundle.putSerializable("user", user);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} else {
				// A null result maps to the generic failure toast.
				handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Sizes and places the three buttons as fractions of the screen, taken from reference sizes in
	 * the shared Common.W and Common.H.
	 */
	private void setupView() {
		setContentView(RHelper.getLayoutResIDByName(context, "p7725_sdk_activity_login_pro"));
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		// 适配竖版， Common.W Common.H计算产生错误
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
			// Common.W is expected to be 720 in portrait and 1280 in landscape. Otherwise W and H
			// are exchanged in the shared statics, so every later reader sees the swapped pair.
			if(Common.W != 720){
				float temp = Common.W;
				Common.W = Common.H;
				Common.H = temp;
			}
		} 
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
			if(Common.W != 1280){
				float temp = Common.W;
				Common.W = Common.H;
				Common.H = temp;
			}
		}
		
		// Each scale is a reference pixel size over a reference dimension. For example, Common.H
		// 720 gives h_scale 0.15, so a 1080-pixel-high screen gets 162 px buttons; w_scale
		// 419/1280 on a 1920-pixel width gives 628 px.
		float h_scale = 108f / Common.H;
		float w_scale = 419f / Common.W;
		float bottom_scale = 220f / Common.H;
		float left_scale = 186f / Common.W;
		float quick_login_bottom_scale = 80f / Common.H;
		
		// Portrait replaces only the width and bottom fractions; h_scale and left_scale are
		// shared.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
			w_scale = 350f / Common.W;
			bottom_scale = 416f / Common.H;
			quick_login_bottom_scale = 220f / Common.H;
		}
		
		/**
		 * Facebookge登录
		 */
		btn_to_fblogin = (Button) findViewById(RHelper.getIdResIDByName(context, "btn_to_fblogin"));
		
		// In landscape the Facebook button is inset from the left and the regular button from the
		// right by the same fraction. In portrait both horizontal margins are zero and only the
		// bottom margin stays.
		btn_to_fblogin.getLayoutParams().height = (int) (dm.heightPixels * h_scale);
		btn_to_fblogin.getLayoutParams().width = (int) (dm.widthPixels * w_scale);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn_to_fblogin.getLayoutParams();
		params.setMargins((int) (dm.widthPixels * left_scale), 0, 0, (int) (dm.heightPixels * bottom_scale));// (左上右下)
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
			btn_to_fblogin.setBackgroundResource(RHelper.getDrawableResIDByName(context, "p7725_sdk_btn_facebook_login_v"));
			params.setMargins(0, 0, 0, (int) (dm.heightPixels * bottom_scale));// (左上右下)
		}
		
		/**
		 * 7725登录
		 */
		btn_to_login = (Button) findViewById(RHelper.getIdResIDByName(context, "btn_to_login"));
		if(isEn){
			btn_to_login.setBackgroundResource(RHelper.getDrawableResIDByName(context, "p7725_sdk_btn_7725_login_en"));
		}
		
		btn_to_login.getLayoutParams().height = (int) (dm.heightPixels * h_scale);
		btn_to_login.getLayoutParams().width = (int) (dm.widthPixels * w_scale);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) btn_to_login.getLayoutParams();
		params1.setMargins(0 ,0, (int) (dm.widthPixels * left_scale), (int) (dm.heightPixels * bottom_scale));// (左上右下)
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
			if(isEn){
				btn_to_login.setBackgroundResource(RHelper.getDrawableResIDByName(context, "p7725_sdk_btn_7725_login_v_en"));
			} else{
				btn_to_login.setBackgroundResource(RHelper.getDrawableResIDByName(context, "p7725_sdk_btn_7725_login_v"));
			}
			params1.setMargins(0 ,0, 0, (int) (dm.heightPixels * bottom_scale));// (左上右下)
		}

		/**
		 * 7725 快速登录
		 */
		btn_to_quick_login = (Button) findViewById(RHelper.getIdResIDByName(context, "btn_to_quick_login"));
		// Quick login sits at quick_login_bottom_scale and has no horizontal margin in either
		// orientation.
		btn_to_quick_login.setBackgroundResource(RHelper.getDrawableResIDByName(context, "p7725_sdk_btn_7725_quick_login"));
		
		btn_to_quick_login.getLayoutParams().height = (int) (dm.heightPixels * h_scale);
		btn_to_quick_login.getLayoutParams().width = (int) (dm.widthPixels * w_scale);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_to_quick_login.getLayoutParams();
		params2.setMargins(0 ,0, 0, (int) (dm.heightPixels * quick_login_bottom_scale));// (左上右下)
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
			btn_to_quick_login.setBackgroundResource(RHelper.getDrawableResIDByName(context, "p7725_sdk_btn_7725_quick_login_v"));
			params2.setMargins(0 ,0, 0, (int) (dm.heightPixels * quick_login_bottom_scale));// (左上右下)
		}
		
		// 加载展示图
		ImageView temp = new ImageView(context);
		ImageLoader imageLoader = new ImageLoader(context);
		// Reads the image address from the "cof" preferences under "image", defaulting to empty.
		imageLoader.DisplayImage(getSharedPreferences("cof", 0).getString("image", ""), temp);
	}

	/**
	 * Facebook checks both is7725 and isLogining. Quick login checks neither and relies on
	 * showDialod disabling the buttons while a request runs.
	 */
	private void addListener() {
		btn_to_fblogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!is7725 && !isLogining) {
					onClickLogin(); // 调用fb登录方法
				}
			}
		});
		
		btn_to_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes this screen and hands the stored request code and listener to
				// LoginActivity, which then reports to the same caller.
				if (!is7725) {
					finish(); // 关闭当前页
					LoginActivity.login(resultCode, lastCallBack, (Activity)context);
					is7725 = true;
				}
			}
		});
		
		btn_to_quick_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quickLoginResult();
			}
		});
	}
	
	/**
	 * 快速登录的结果
	 */
	private void quickLoginResult(){
		// The casts require both "user_json" (String) and "is_binding" (Boolean) to be present in
		// the map.
		HashMap<String, Object> map = userManager.getQuickLoginData();
		String userJson = (String)map.get("user_json");
		boolean isBinding = (Boolean)map.get("is_binding");
		// Stored JSON means a quick account exists on this device. If it is unbound, it logs in
		// with its credentials; if bound, a hint is shown. With no stored JSON, the server is
		// asked to create one.
		if(!"".equals(userJson)){
			if(!isBinding){ // 快速登录没有被绑定过
				User user = userManager.parseJSON(userJson);
				if(user != null)
					login(user.getUsername(), user.getPassword());
			} else{
				Toasts.makeTextLong(context, RHelper.getStringResIDByName(context, "p7725_sdk_hint_quick_login_has_binding"));
			}
		} else{ // 之前没有快速登录过
			quickLoginRequest();
		}
	}
	
	/**
	 * 请求服务器做快速登录
	 */
	private void quickLoginRequest(){
		// The result goes through loginResult, where code 2 saves the new account and leads to
		// handler code 4.
		showDialod("加載中...", true);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject result = userManager.quickLogin();
				loginResult(result);
			}
		}).start();
	}

	/**
	 * 登陆
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 */
	private void login(final String username, final String password) {
		// Null credentials start nothing and only restore the buttons. When reached from handler
		// code 4, the quick-login dialog is still showing, so showDialod keeps it as it is.
		if (username != null && password != null) {
			showDialod("加載中...", false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					UserManager userManager = new UserManager(context, handler);
					JSONObject result = userManager.login(username, password);
					
					loginResult(result);
				}
			}).start();
		} else {
			dismissDialod();
		}

	}

	/**
	 * 登录返回的结果 发消息给handler
	 * @param result 用户登录返回结果
	 */
	void loginResult(final JSONObject result){
		// Runs on a worker thread; it only parses and posts, leaving all UI work to the handler.
		Message msg = new Message();
		if (result != null) {
			Bundle bundle = new Bundle();
			User user = userManager.parseJSON(result);
			UserManager.currentP7725User = user;
			bundle.putSerializable("user", user);
			msg.setData(bundle);
			// Code 1 is a completed login: the name is remembered and both the user and the raw
			// JSON are stored.
			if (user != null && user.getCode() == 1) { // 体验用户登录成功
				Print.out("普通登录结果：" + result);
				OtherManager.rememberCurrentUserName(context,
						user.getUsername()); // 保存当前登录用户
				UserDeclare.setUser(user);
				UserDeclare.saveUserToSP(context, result);
				msg.what = 1;
			} else if(user != null && user.getCode() == 2){ // 快速登录
				Print.out("快速登录结果：" + result);
				userManager.saveQuickLoginData(result.toString(), false);
				msg.what = 4;
			} else { // 登录失败
				msg.what = 2;
			}
		} else { // Web err
			msg.what = 3;
		}
		handler.sendMessage(msg);
	}
	
	/**
	 * 判断是否是英语环境
	 * @return boolean
	 */
	private boolean isEn(){
		Locale locale = getResources().getConfiguration().locale;
		// Only the language part of the locale is tested, so en_US and en_GB both count.
		return locale.getLanguage().endsWith("en");// 判断语言代码是否以"en"结尾
	}
	
	/**
	 * 获取SDK运行时配置
	 */
	private void getSdkRuntimeConf(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				UserManager manager = new UserManager(context, null);
				String result = manager.getSdkRuntimeConf();
				manager.parseCof(result);
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();
		setupView();
		addListener();

		// Reuses the active session if there is one, else restores one saved by
		// onSaveInstanceState, else creates a new one, and makes it active.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
		}

		// Starts the tracker plugins from the shared container. Only the payment tracker also gets
		// onStart, and only the advertiser A tracker gets onResume.
		ISDKPluginLifeCycle yinTeSDKPluginImpl = (ISDKPluginLifeCycle) ThirdPartySDKPluginsContainer.getSingleton(context).getMobilePaymentTracker();
		yinTeSDKPluginImpl.onCreate();
		ISDKPluginLifeCycle bearMediaSDKPluginImpl = ThirdPartySDKPluginsContainer.getSingleton(context).getBearMediaTracker();
		bearMediaSDKPluginImpl.onCreate();
		ISDKPluginLifeCycle inMobiSDKPluginImpl = (ISDKPluginLifeCycle) ThirdPartySDKPluginsContainer.getSingleton(context).getInMobiAdvertisementTracker();
		inMobiSDKPluginImpl.onCreate();
		ISDKPluginLifeCycle kuADCPASDKPluginImpl  = ThirdPartySDKPluginsContainer.getSingleton(context).getKuADCPAAdvertisementTracker();
		kuADCPASDKPluginImpl.onCreate();
		ISDKPluginLifeCycle mobvistaSDKPluginImpl = ThirdPartySDKPluginsContainer.getSingleton(context).getAdvertiserAAdvertisementTracker();
		mobvistaSDKPluginImpl.onCreate();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		ISDKPluginLifeCycle yinTeSDKPluginImpl = (ISDKPluginLifeCycle) ThirdPartySDKPluginsContainer.getSingleton(context).getMobilePaymentTracker();
		yinTeSDKPluginImpl.onStart();
		
		// Paired with removeCallback in onStop, so session changes reach updateView only while the
		// screen is visible.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(context,getResources().getString(RHelper.getStringResIDByName(context, "com_7725_facebookSdkApplicationId")));
		ISDKPluginLifeCycle mobvistaSDKPluginImpl = ThirdPartySDKPluginsContainer.getSingleton(context).getAdvertiserAAdvertisementTracker();
		mobvistaSDKPluginImpl.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivity = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the Facebook login activity's result to the session so it can finish opening
		// and fire statusCallback.
		Session.getActiveSession().onActivityResult(this, requestCode,resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	/**
	 * Acts only when the session is open. The task check runs the Graph request once, unless the
	 * dialog's back handler clears it.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			showDialod("加載中...", true);
			if (task == null) {
				task = Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(final GraphUser user, Response response) {
						if (user != null) {
							final String openuid = user.getId();
							final String openidinfo = user.getInnerJSONObject().toString();
							
							Print.out("openuid: " + openuid);
							Print.out("openidinfo: " + openidinfo);
							
							// Prevents a second submit while one is in flight; the handler resets
							// the flag.
							if (!isLogining) {
								showDialod("正在登入...", false);
								isLogining = true;
								new Thread(new SubmitRunnble(openuid, openidinfo)).start();
							}
							
						}
					}
				});
			}
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();
		}
	}

	/**
	 * A session that is neither open nor closed is opened in place for read. Any other session
	 * goes through openActiveSession with UI allowed.
	 */
	private void onClickLogin() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	/**
	 * The dialog is created once and reused, so isCancelable only takes effect on the first call.
	 * While the dialog is showing, later calls keep its message. Showing it disables all three
	 * buttons until dismissDialod.
	 */
	void showDialod(String message, boolean isCancelable) {
		if (dialog == null) {
			dialog = new ProgressDialog(context) {
				// Back cancels the Graph request. If the cancel took, it re-enables the two login
				// buttons and clears task so a later session change can retry.
				@Override
				public void onBackPressed() {
					super.onBackPressed();
					if (task != null) {
						task.cancel(true);
						if (task.isCancelled()) {
							isLogining = false;
							btn_to_fblogin.setEnabled(true);
							btn_to_login.setEnabled(true);
							task = null;
						}
					}
				}
			};
			if (!isCancelable) {
				dialog.setCancelable(false);
			}
			dialog.setCanceledOnTouchOutside(false);
		}

		if (!dialog.isShowing()) {
			dialog.setMessage(message);
			dialog.show();
			btn_to_fblogin.setEnabled(false);
			btn_to_login.setEnabled(false);
			btn_to_quick_login.setEnabled(false);
		}
	}

	/**
	 * Works whether or not the dialog exists or is showing, and always re-enables all three
	 * buttons.
	 */
	void dismissDialod() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		btn_to_fblogin.setEnabled(true);
		btn_to_login.setEnabled(true);
		btn_to_quick_login.setEnabled(true);
	}

	/**
	 * True from init until onDestroy.
	 */
	public static boolean isActivity = false;
	// 接收参数
	static ITopSDKEventsListener lastCallBack;
	/**
	 * Request code given to login(), returned as the event code to the listener.
	 */
	static int resultCode;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so this screen can only be left by choosing a login route.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 不响应返回键，即禁用返回键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the listener and code statically before launching, so each launch replaces them for
	 * any running instance.
	 */
	public static void login(int requestCode, ITopSDKEventsListener callBack, Activity activity) {

		Intent intent = new Intent(activity, LoginProActivity.class);

		lastCallBack = callBack;
		resultCode = requestCode;

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Delivers data to the listener from the latest login() call, under its request code.
	 */
	public static void succeed(Intent data) {
		lastCallBack.onEventDispatch(resultCode, data);
	}

}
