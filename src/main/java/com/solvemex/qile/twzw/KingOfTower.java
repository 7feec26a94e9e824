/*
 * Runs the game as a Cocos2d-x activity and acts as the bridge between the game engine and a
 * platform SDK. onCreate stores the instance in static_td and registers it as JniHelper's handler,
 * so engine-side requests (login, recharge, update, share, video) arrive at the interface methods
 * here. Most of those requests are posted to the UI thread before PlatformSDK is called. Results
 * go back to the engine through JniHelper on the GL thread. Activity lifecycle events are
 * forwarded to the PlatformSDK singleton, and static helpers reach the activity through static_td,
 * so they need onCreate to have run first.
 */
package com.solvemex.qile.twzw;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class KingOfTower extends Cocos2dxActivity implements JniHelperInterFace, VideoView.OnFinishListener {

	/**
	 * Set at the very start of onCreate. The static helpers, the Runnables and the broadcast
	 * receiver all reach the activity through this field rather than through an instance
	 * reference.
	 */
	static KingOfTower static_td;
	/**
	 * Read once in onCreate from the Wi-Fi connection info. It stays null if the Wi-Fi service or
	 * its connection info is missing, and getMac then returns null.
	 */
	static String static_mac;
	/**
	 * Holds the dialog from the latest showWaitingDialog call. closeWaitingDialog dismisses it but
	 * leaves the reference in place.
	 */
	private ProgressDialog m_waitingDialog = null;
	/**
	 * The queued Runnable in updateVersion reads this static field, not the parameter, so it uses
	 * whatever URL is stored when the Runnable actually runs.
	 */
	static String static_apkUrl;
	/**
	 * The window's decor view, kept so play can lay the VideoView over the whole window.
	 */
	ViewGroup group;
	/**
	 * Non-null only while a video is showing: play sets it and onVideoFinish clears it.
	 */
	VideoView videoView  = null;
	@Override
	public Context GetContext() {
		return getContext();
	}
	/**
	 * Builds a ProgressDialog with an empty title, so it has to be called on the UI thread. Each
	 * call replaces the stored reference.
	 */
	public  void showWaitingDialog(){
		System.out.println(" -------------- showWaitingDialog come in");
		m_waitingDialog = ProgressDialog.show(this,
				"", getResources().getString(R.string.kingoftower_dialogTitle1));
	}
	/**
	 * Can be called before any dialog was shown; the null branch only logs.
	 */
	public  void closeWaitingDialog()
	{
		System.out.println(" -------------- closeWaitingDialog come in");
		if(m_waitingDialog!=null)
		{
			System.out.println(" -------------- closeWaitingDialog m_waitingDialog not null");
			m_waitingDialog.dismiss();
		}
		else
		{
			System.out.println(" -------------- closeWaitingDialog m_waitingDialog null");
		}

	}
	@Override
	public boolean userSDK() {
		return PlatformSDK.userSDK();
	}

	/**
	 * Reads the first two lines of /proc/cpuinfo and only prints the result. For a first line
	 * "Processor : ARMv7 rev 2", the split gives [Processor, :, ARMv7, rev, 2], so cpuInfo[0] becomes
	 * "ARMv7 rev 2 ". From the second line, cpuInfo[1] takes the third token.
	 */
	public void getCPUInfo()
	{
		System.out.println(" -------------------------- getCPUInfo()");
	    String line = "";
	    String[] tokens;
	    String cpuInfo[]={"",""};
	    try
	    {
	    BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
	    line = reader.readLine();
	    tokens = line.split("\\s+");
	    // Starting at index 2 skips the first two tokens, which in a "name : value" line are the
	    // name and the colon.
	    for (int i = 2; i < tokens.length; i++)
	    {
	    	cpuInfo[0] += tokens[i]+" ";
	    }
	    line = reader.readLine();
	    tokens = line.split("\\s+");
	    cpuInfo[1] += tokens[2];

	    reader.close();
	    }
	    catch (IOException e)
	    {
	    }
		System.out.println(" -------------------------- 1-cpu型号:"+cpuInfo[0]+"2-cpu频率:"+cpuInfo[1]);
	}


	/**
	 * Start, pause, resume and stop notify the SDK after super has run. Back-press and destroy
	 * notify it before super, so the SDK acts before the activity handles the back key or tears
	 * itself down.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		PlatformSDK.getInstance().SDKonStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		PlatformSDK.getInstance().SDKonStop();
	}
	@Override
	public void onBackPressed() {
		PlatformSDK.getInstance().SDKonBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlatformSDK.getInstance().SDKonPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		PlatformSDK.getInstance().SDKonResume();
	}
	@Override
	protected void onDestroy() {
		PlatformSDK.getInstance().SDKonDestroy();
		unregisterReceiver(mHomeKeyEventReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		System.out.println(" ---------------------------------------- KingOfTower onCreate");
		// Assigned first, because everything that reaches the activity statically depends on this
		// field.
		static_td = this;
		super.onCreate(savedInstanceState);
		group = (ViewGroup) this.getWindow().getDecorView();  

		// The SDK is initialised after super.onCreate. Registering this activity on JniHelper
		// routes engine calls to the interface methods below.
		PlatformSDK.getInstance().SDKinit();
		
		JniHelper.Static_SDKHandler = this;
		registerReceiver(mHomeKeyEventReceiver, new android.content.IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		Log.i("kot", "KingOfTower class = " + this.getClass().getName());

		System.out.println(" ---------------------------------------- KingOfTower SDKinit ok");
		
		// If the Wi-Fi lookup or the keep-screen-on flag throws, a dialog appears whose only
		// button finishes the activity and exits the process.
		try {
			WifiManager wifiMgr              = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = null;
			if (null != wifiMgr) {
				wifiInfo                     = wifiMgr.getConnectionInfo();
			}			
			if (null != wifiInfo) {
				static_mac                   = wifiInfo.getMacAddress();
			}
			
			System.out.println("mac:"+static_mac);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
			
		} catch (Exception e) {
			System.out.println(" ---------------------------------------- onCreate Exception and out");
			new AlertDialog.Builder(KingOfTower.this).setTitle(getResources().getString(R.string.kingoftower_dialogTitle1)).setMessage(getResources().getString(R.string.kingoftower_dialogMessage1))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.kingoftower_dialogButton1),
					new DialogInterface.OnClickListener()  
			{  
				@Override  
				public void onClick(DialogInterface dialog, int whichButton)  
				{  
					setResult(RESULT_OK);
					finish();
					System.exit(0);
				}  
			})  
			.show();  
			
		}
	}
	
	   @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
			System.out.println(" ----------- onConfigurationChanged : "
					+ getRequestedOrientation());

	    }

	public static String getMac()
	{
		return static_mac;
	}	

	/**
	 * Token, timestamp and open id come straight from PlatformSDK. The home-key receiver passes
	 * the same three values to JniHelper.saveLoginInfo.
	 */
	@Override
	public String getToken() {
		return PlatformSDK.getInstance().getSDKToken();
	}
	@Override
	public String getTimestamp() {
		return PlatformSDK.getInstance().getSDKTimestamp();
	}
	@Override
	public String getOpenID(){
		return PlatformSDK.getInstance().getSDKOpen_id();
	}


	/**
	 * The SDK login is posted to the UI thread, so this method returns at once, before the login
	 * screen appears.
	 */
	@Override
	public void PlatformLogin(final boolean autoLogin) {
		System.out.println(" ------------------- loginPlatform begin ------------------- ");
		static_td.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlatformSDK.getInstance().SDKShowLogin(autoLogin);
			}
		});
		System.out.println(" ------------------- loginPlatform end ------------------- ");
	}
	/**
	 * Runs on the caller's thread and returns the SDK's answer unchanged.
	 */
	@Override
	public boolean showExitGameAlert() {
		Log.i("kot", " ------------------- KingOfTower:showExitGameAlert()");
		return PlatformSDK.getInstance().showExitGameAlert();
	}
	/**
	 * The arguments are only logged here. The check runs on the UI thread: if serverID or channel
	 * is empty (for example, serverID "3" with channel ""), a toast is shown and the SDK is never
	 * called. Otherwise all nine values go through unchanged.
	 */
	@Override
	public void rechargeFixedGem(final String storeName,final String serverID,final String roleName, final String channel,
			final int pid,final int level,final int money,final int getGem,final int additionalGem){
		System.out.println(" -------------------- KingOfTower : rechargeFixedGem");
		System.out.println("------------------------    storeName = " + storeName);
		System.out.println("------------------------     serverID = " + serverID);
		System.out.println("------------------------     roleName = " + roleName);
		System.out.println("------------------------      channel = " + channel);
		System.out.println("------------------------          pid = " + pid);
		System.out.println("------------------------        level = " + level);
		System.out.println("------------------------        money = " + money);
		System.out.println("------------------------       getGem = " + getGem);
		System.out.println("------------------------additionalGem = " + additionalGem);
		System.out.println(" ------------------- rechargeFixedGem begin ------------------- ");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverID.length() > 0 && channel.length() > 0) {
				PlatformSDK.getInstance().rechargeFixedGem(storeName, serverID, roleName, channel,
						pid, level, money, getGem, additionalGem);
				} else {
					Toast.makeText(static_td, KingOfTower.this.getResources().getString(R.string.kingoftower_chargeGem), Toast.LENGTH_LONG).show();
				}
			}
		});
		System.out.println(" ------------------- rechargeFixedGem end ------------------- ");

	}
	
	/**
	 * Stores the URL and then builds an UpdateManger on the UI thread, passing both the activity
	 * and the engine's static context, to check it.
	 */
	@Override
	public void updateVersion(String url)
	{
		static_apkUrl = url;		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println(" ------------------- updateVersion begin ------------------- ");
				System.out.println(static_apkUrl);
				final UpdateManger upMgr = new UpdateManger(static_td,Cocos2dxActivity.getContext());
				upMgr.checkUpdateInfo(static_apkUrl);	
				System.out.println(" ------------------- updateVersion end ------------------- ");
			}
		});
		
	}
	
	
	/**
	 * SDK exit is posted to the UI thread, and this method returns before it runs.
	 */
	@Override
	public void PlatformExitGame(){
		System.out.println(" ------------------- PlatformExitGame begin ------------------- ");
		static_td.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlatformSDK.getInstance().SDKExit();
			}
		});
		System.out.println(" ------------------- PlatformExitGame end ------------------- ");	
	}
	/**
	 * Unlike login, exit and recharge, the server, level and nickname reports call the SDK
	 * directly on the caller's thread.
	 */
	@Override
	public void PlatformLoginServer(final int serverID){
		System.out.println(" ------------------- PlatformLoginServer begin ------------------- ");	
		PlatformSDK.getInstance().SDKLoginServer(serverID);	
		System.out.println(" ------------------- PlatformLoginServer end ------------------- ");
	}
	@Override
	public void PlatformLevelUp(final int level){
		System.out.println(" ------------------- PlatformLevelUp begin ------------------- ");
		PlatformSDK.getInstance().SDKUpdateLevel(level);
		System.out.println(" ------------------- PlatformLevelUp end ------------------- ");	
	}
	@Override
	public void PlatformUpdateNickName(int pid,String nickName){
		System.out.println(" ------------------- PlatformUpdateNickName begin ------------------- ");
		PlatformSDK.getInstance().SDKUpdateNickName(pid,nickName);
		System.out.println(" ------------------- PlatformUpdateNickName end ------------------- ");
	}
	/**
	 * The recharge outcome is handed to the SDK on the UI thread.
	 */
	@Override
	public void PlatformRechargeResult(final boolean result,final String msg){
		System.out.println(" ------------------- PlatformRechargeResult begin ------------------- ");
		static_td.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlatformSDK.getInstance().SDKRechargeReceive(result, msg);
			}
		});
		
		System.out.println(" ------------------- PlatformRechargeResult end ------------------- ");
	}
	/**
	 * Returns "" if the package lookup throws, and prints the stack trace.
	 */
	public static String getVersionName() 
	{
	      String version = "";
	      try {
	    	version = getContext().getPackageManager().getPackageInfo(
	    			getContext().getPackageName(), 0).versionName;
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      }
	      return version;
	 }
	/**
	 * Returns 0 if the package lookup throws.
	 */
	public static int getVersionCode()
	{
		int versionCode = 0;
	    try {
	    	versionCode = getContext().getPackageManager().getPackageInfo(
	    			getContext().getPackageName(), 0).versionCode;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return versionCode;
	}
	/**
	 * Builds and shows the dialog on the calling thread, so it needs the UI thread and a set
	 * static_td. It returns "" straight away, before the user presses the button, which finishes
	 * the activity and exits the process.
	 */
	public static String ExceptionAndExit() {
		System.out.println(" ---------------------------------------- ExceptionAndExit called");
		new AlertDialog.Builder(static_td).setTitle(static_td.getResources().getString(R.string.kingoftower_dialogTitle2)).setMessage(static_td.getResources().getString(R.string.kingoftower_dialogMessage2))
		.setIcon(R.drawable.icon)
		.setPositiveButton(static_td.getResources().getString(R.string.kingoftower_dialogButton2),
				new DialogInterface.OnClickListener()  
		{  
			@Override  
			public void onClick(DialogInterface dialog, int whichButton)  
			{  
				static_td.setResult(RESULT_OK);
				static_td.finish();
				System.exit(0);			
			}  
		})  
		.show();
		System.out.println(" ---------------------------------------- ExceptionAndExit complecte");
		return "";
	}

	/**
	 * Throws and immediately catches a CocosException so that it carries a stack trace. It then
	 * passes it to CrashHandler with a null thread argument instead of letting it propagate.
	 */
	public static void throwException(String message)
	{
		try
		{
			throw new CocosException(message);
		} catch (CocosException e)
		{
			e.printStackTrace();
			CrashHandler.getInstance().uncaughtException(null, e);
		}

	}
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// Requests RGB 5-6-5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// KingOfTower should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}
	/**
	 * Shows the message in a dialog on the UI thread and calls SDKExit right after showing it,
	 * without waiting for the button. The button then dismisses the dialog, finishes the activity
	 * and exits the process.
	 */
	@Override
	public void KOTCrash(final String msg) {
		static_td.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(static_td);
 				builder.setMessage(msg);
 				builder.setTitle(KingOfTower.this.getResources().getString(R.string.kingoftower_dialogTitle3));
 				builder.setPositiveButton(KingOfTower.this.getResources().getString(R.string.kingoftower_dialogButton3),
 				new android.content.DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						dialog.dismiss();
 						static_td.finish();
 						System.exit(0);
 					}
 				});
 				builder.create().show();
 				PlatformSDK.getInstance().SDKExit();
			}
		});
	 }
	/**
	 * Results go only to the SDK; super.onActivityResult is not called.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("------------ kot " +" onActivityResult ");
		PlatformSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}  
	/**
	 * Scans at most 30 running services for an exact class-name match and returns false when the
	 * list is empty. For example, if the match is the fourth entry, the loop stops there with
	 * state true.
	 */
	public static boolean isPullServiceRunning(Context context) {
		boolean state = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager
				.getRunningServices(30);
		if (serviceList.size() > 0) {			
			System.out.println("------------ kot splash "+"com.youai.qile.KingOfTower.PullService "+" check ");
			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service
						.getClassName()
						.equals(PullService.class.getName())) {
					System.out.println("------------ kot splash "+"com.youai.qile.KingOfTower.PullService "+" is running  ");
					state = true;
					break;
				}
			}
			System.out.println("------------ kot splash "+"com.youai.qile.KingOfTower.PullService "+" state is   "+state);
			return state;
		} else {
			return false;
		}

	}

	/**
	 * Opens the named asset as a file descriptor. If openFd throws, the stack trace is printed and
	 * the VideoView is still added to the window, just without a video set.
	 */
	private void play(String name) {
		Log.i("KingOfTower", "name=" + name);
		videoView = new VideoView(this);
		videoView.setOnFinishListener(this);

		try {
			AssetFileDescriptor afd = getAssets().openFd(name);
			videoView.setVideo(afd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		group.addView(videoView);
		// Media-overlay Z order places the video surface above the engine's GL surface.
		videoView.setZOrderMediaOverlay(true);
	}
	@Override
	public void playVideo(final String movieName) {
		// Requests are silently ignored until onCreate has set static_td.
		if (static_td != null) {
			static_td.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					static_td.play(movieName);
				}
			});
		}
	}
	@Override
	public void shareGame(final String title, final String explain, final String description,
			final String apkUrl, final String iconUrl) {
		if (static_td != null) {
			static_td.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					PlatformSDK.getInstance().shareGame(title, explain, description, apkUrl, iconUrl);
				}
			});
		}
	}
	/**
	 * Removes the overlay on the calling thread, then notifies the engine on the GL thread so the
	 * native callback runs on the engine's own thread.
	 */
	@Override
	public void onVideoFinish() {
		 if (videoView != null) {
			 group.removeView(videoView);
			 videoView = null;
	     }
		    static_td.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					System.out.println(" KingOfTower:onVideoFinish() ---------------");
					JniHelper.playVideoCallback();
				}
			});
	}
	
	/**
	 * Handles only ACTION_CLOSE_SYSTEM_DIALOGS. The reason "homekey" shows a toast, logs the tasks
	 * and saves the SDK login data to the engine with the flag false. The reason "recentapps" only
	 * logs.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
	    String SYSTEM_REASON = "reason";
	    String SYSTEM_HOME_KEY = "homekey";//home key
	    String SYSTEM_HOME_KEY_LONG = "recentapps";//long home key
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
	            String reason = intent.getStringExtra(SYSTEM_REASON);
	            // TextUtils.equals accepts a null reason without throwing; a null reason matches
	            // neither branch.
	            if(TextUtils.equals(reason, SYSTEM_HOME_KEY)){
	                //短按home 
	            	Toast.makeText(getApplicationContext(), "home", Toast.LENGTH_LONG).show();
	            	isTopActivity();
	            	if (static_td != null) {
	            		static_td.runOnGLThread(new Runnable() {
	            			@Override
	            			public void run() {
	            				System.out.println(" KingOfTower:clickHome ---------------");
	            				JniHelper.saveLoginInfo(PlatformSDK.getInstance().getSDKOpen_id(),   
	            							PlatformSDK.getInstance().getSDKTimestamp(),   
	            							PlatformSDK.getInstance().getSDKToken(),   
	            		                    false); 
	            			}
	            		});
	            	}
	            	Log.i("KingOfTower", " ---------------- mHomeKeyEventReceiver.1 -------------------");
	                
	            }else if(TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)){
	                //长按home
	            	Log.i("KingOfTower", " ---------------- mHomeKeyEventReceiver.2 -------------------");
	            }
	        }
	    }
	};
	
	// Logs the running tasks' top activities; always returns false
	private boolean isTopActivity()
	{
		// Asks for as many tasks as there are running app processes. Any exception is logged and
		// swallowed.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		try
		{
		    List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(am.getRunningAppProcesses().size());
		    for(int i = 0; i < tasksInfo.size(); i++)
		    {
		    	Log.d("KingOfTower", "tasksInfo " + i);
		        ComponentName cn = tasksInfo.get(i).topActivity;
		        Log.d("KingOfTower", "pkg:" + cn.getPackageName());
		        Log.d("KingOfTower", "cls:" + cn.getClassName());
		    }

		    if(tasksInfo.size() > 0)
		    {
		    	Log.i("KingOfTower", "isTopActivity : tasksInfo.get(0).topActivity.getPackageName() = " + tasksInfo.get(0).topActivity.getPackageName());
		    }
		}
		catch(Exception e)
		{
			Log.e("KingOfTower", "isTopActivity error =  " + e.getMessage());
			Log.e("KingOfTower", "isTopActivity error =  " + e.getLocalizedMessage());
		}
		return false;
	}
}
