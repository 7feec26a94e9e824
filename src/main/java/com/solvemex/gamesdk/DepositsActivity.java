/*
 * Runs an in-app payment screen: pay() checks that the logged-in user has a server id, role id and
 * role name, then starts this activity with those values and the caller's info string. On create,
 * a quick-login account that is not yet bound is first shown a binding form; otherwise, or after
 * binding or skipping, showWeb builds a signed start URL on a background thread and loads it into
 * the WebView with a script bridge named "android". The page's deposit() call fills the shared
 * order and SKU_GAS, then the billing helper runs setup, inventory query, purchase and consume in
 * that order, each step chained from the previous listener. A successful consume fills the order
 * with purchase data and hands it to submitOrder, which stores it locally, sends it to the server
 * and reports back through mHandler. mHandler is the single main-thread point where loading
 * dialogs close and binding and payment outcomes are shown.
 */
package com.solvemex.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvemex.gamesdk.base.WebLayoutBase;
import com.solvemex.gamesdk.common.Common;
import com.solvemex.gamesdk.entity.Order;
import com.solvemex.gamesdk.entity.PayResult;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.manager.BillingManager;
import com.solvemex.gamesdk.manager.DBManager3;
import com.solvemex.gamesdk.manager.OtherManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.thirdPartySDK.ThirdPartySDKPluginsContainer;
import com.solvemex.gamesdk.util.CheckNetUtils;
import com.solvemex.gamesdk.util.DialogUtils;
import com.solvemex.gamesdk.util.PhoneIdUtils;
import com.solvemex.gamesdk.util.Print;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.SDCardUtil;
import com.solvemex.gamesdk.util.SignUtils;
import com.solvemex.gamesdk.util.Toasts;
import com.solvemex.gamesdk.util.WebUtil;
import com.solvemex.gamesdk.util.billing.IabHelper;
import com.solvemex.gamesdk.util.billing.IabHelper.OnIabPurchaseFinishedListener;
import com.solvemex.gamesdk.util.billing.IabHelper.OnIabSetupFinishedListener;
import com.solvemex.gamesdk.util.billing.IabResult;
import com.solvemex.gamesdk.util.billing.Inventory;
import com.solvemex.gamesdk.util.billing.Purchase;
import com.solvemex.gamesdk.util.billing.SkuDetails;
import com.solvemex.gamesdk.view.RegistLayoutModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * 充值界面
 */
@SuppressLint({ "JavascriptInterface", "NewApi" }) 
public class DepositsActivity extends WebLayoutBase implements OnClickListener{
	
	// Intent extra key for a String ArrayList whose positions are fixed by pay(): 0 server id, 1
	// role name, 2 role id, 3 caller info; showWeb reads them back by these indexes.
	public static final String PARAMS = "params";// 打开充值界面时参数
	
	// Property key for the page that is actually loaded; showWeb appends the common and user
	// parameters, the nested deposit URL and a signature to it.
	private static final String HEAD_URL = "deposit_head_url";
	
	// Property key for the deposit URL, which gets game, role, package, SIM operator and matching
	// meta-data parameters before being URL-encoded into REDIRECT_URL.
	private static final String DEPOSIT_URL = "deposit_url";
	
	// Parameter name under which the encoded deposit URL is carried inside the head URL.
	private static final String REDIRECT_URL ="redirect_url";
	
	//快捷登录绑定账号时所使用
	EditText et_binding_input_username,et_binding_input_pass,et_binding_input_passok,et_binding_input_email;
	Button btn_binding_back,btn_binding;
	RelativeLayout bindingRelativeLayout;
	
	// Holds the intent parameters while showWeb builds the URL, and is later replaced in
	// initBilling by a one-element list holding SKU_GAS for the inventory query.
	ArrayList<String> list;
	
	// Set in showWeb and again in onCreateDialog(2); dismiss closes whichever instance the field
	// holds at that moment.
	ProgressDialog progressDialog;
	
	// First the head URL property, then the full signed start URL; also the reload target and the
	// host reference in MyWebViewClient.
	String urls;
	
	String game;
	String token;
	
	// Seconds since the epoch, taken from the server time when that call returns non-zero.
	long timestamp;
	String deposit_url;
	
	// Replaced on each deposit() call, then filled in stages: by saveData, by the SKU details from
	// the inventory, and by the purchase data on consume, before submitOrder sends it.
	Order order;
	
	Activity activity;
	WebUtil webUtil;
	
	UserManager userManager;
	/**
	 * Callback for when a purchase is finished
	 */
	OnIabPurchaseFinishedListener mPurchaseFinishedListener = new OnIabPurchaseFinishedListener() {
	    // Runs after the purchase flow started in mGotInventoryListener returns through
	    // onActivityResult.
	    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) 
	    {
	    	// The work is posted to mHandler, so dialogs and the consume call start on the main
	    	// thread.
	    	mHandler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
					if (result.isFailure()) {
						// Only a user cancel notifies the server through billingCancelOrder; any
						// other failure is only logged, and no dialog is shown.
						if (result.getResponse() == IabHelper.USER_CANCELLED) {// 用户取消
							billingCancelOrder(context, order);
						}
						Print.out("购买失败 "+"result.getResponse():" + result.getResponse());
						return;
					}
					
					// A purchase whose developer payload does not match payload is rejected with
					// an alert and never consumed or submitted.
					if (!verifyDeveloperPayload(purchase)) {
						complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_purchase_failure_verify")),false);
						return;
					}
					
						// Only the SKU chosen by the last deposit() call is consumed, and
						// consuming is what leads to mConsumeFinishedListener and the order
						// submission.
						if (purchase.getSku().equals(SKU_GAS)) {
							Print.out("购买成功，执行消耗："+SKU_GAS);
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							
							showDialod(getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_loading2")));
						}


				}
				});
	    }
	};
	// URL of the last page the WebView finished loading, set in onPageFinished and read by the
	// back button in onClick.
	String finishUrl;
	/**
	 * The Store Billing instance
	 */
	IabHelper mHelper;

	/**
	 * Developer payload attached to purchases and checked on return
	 */
	String payload = "otopgame.sdk";

	/**
	 * The application's public key, encoded in base64, used for
	 * verification of purchase signatures.
	 */
	String base64EncodedPublicKey = "";

	/**
	 * Arbitrary request code for the purchase flow
	 */
	public static final int RC_REQUEST = 10001;

	/**
     * Item SKU (product ID) of the current purchase
     */
    String SKU_GAS = "";
	
	// Silently does nothing when no user is logged in; otherwise each missing field shows its own
	// toast and stops before the activity is started.
	public static void pay(Activity activity,String info){
		if(UserDeclare.isLogin(activity)){
			ArrayList<String> list = new ArrayList<String>();
			
			String s_id = UserDeclare.getUser(activity).getServerid();
			// A null or empty server id ends the call here, so the role fields are not checked;
			// the role id and role name checks below work the same way, in that order.
			if(s_id != null && !s_id.equals("")){
				
			}else{
				Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_serverid")));
				return;
			}
			
			String r_id = UserDeclare.getUser(activity).getRoleid();
			if(r_id != null && !r_id.equals("")){
				
			}else{
				Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_roleid")));
				return;
			}
			
			String r_name = UserDeclare.getUser(activity).getRolename();
			if(r_name != null && !r_name.equals("")){
				
			}else{
				Toasts.makeText(activity, activity.getString(RHelper.getStringResIDByName(activity, "p7725_sdk_text_no_role")));
				return;
			}
			
			// The add order sets the indexes that showWeb reads, so changing it shifts server,
			// role name and role id.
			list.add(UserDeclare.getUser(activity).getServerid());
			list.add(UserDeclare.getUser(activity).getRolename());
			list.add(UserDeclare.getUser(activity).getRoleid());
			list.add(info);
			
			Intent intent = new Intent(activity,DepositsActivity.class);
			intent.putExtra(DepositsActivity.PARAMS, list);
			activity.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept so the inner listeners and threads can reach the activity for dialogs, the purchase
		// flow and the user lookups.
		activity = this;
		
		// With no network the local error page is loaded first; showView still runs afterwards.
		checkNet();
		
		showView();
	}
	
	// Creates the user manager and billing helper before choosing between the binding form and the
	// web page, because both paths use them.
	private void showView(){
		userManager = new UserManager(context, mHandler);
		
		mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        
        boolean isBinding = false;	// 快捷登录是否绑定账号，默认否
        // Reads the stored quick-login JSON and its bound flag; the map is expected to hold both
        // the "user_json" and the "is_binding" entries.
        HashMap<String, Object> map = userManager.getQuickLoginData();
        String quickLoginJson = (String) map.get("user_json");// 获取快捷登录信息
        isBinding = (Boolean) map.get("is_binding");
        User user = userManager.parseJSON(quickLoginJson);
        // The form appears only when the current user name equals the quick-login user name and
        // that account is still unbound; in every other case the web page loads directly.
        if (user != null && UserManager.getCurrentName(activity).equals(user.getUsername())
        		&& !isBinding) {
        	// 说明：如果是通过快捷登录过来的并且没有在中心绑定账号，那么弹出强制绑定账号的界面
        	showBindingView(user);
        } else {
        	showWeb();
        }
	}
	
	private void showBindingView(final User user) {
		// The web header is hidden while the form is shown; showWeb makes it visible again.
		headLinearLayout.setVisibility(View.GONE);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Puts Common.W and Common.H into the current orientation: in landscape with W 720 and H
		// 1280 they are swapped to W 1280 and H 720, and in portrait with W 1280 they are swapped
		// back to W 720.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			if(Common.W != 720){
				float temp = Common.W;
				Common.W = Common.H;
				Common.H = temp;
			}
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(Common.W != 1280){
				float temp = Common.W;
				Common.W = Common.H;
				Common.H = temp;
			}
		}
		
		// The registration layout is reused as the binding form and added to the centre container,
		// then its fields and buttons are relabelled for binding.
		bindingRelativeLayout = (RelativeLayout) LayoutInflater
				.from(context).inflate(
						RHelper.getLayoutResIDByName(context, "p7725_sdk_layout_register"), ll_root, false);
		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		centreRelativeLayout.addView(bindingRelativeLayout, params);
		RegistLayoutModel bindingView = new RegistLayoutModel(activity, bindingRelativeLayout, dm);

		et_binding_input_username = bindingView.et_register_input_username;
		et_binding_input_pass = bindingView.et_register_input_pass;
		et_binding_input_passok = bindingView.et_register_input_passok;
		et_binding_input_email = bindingView.et_register_input_email;
		btn_binding = bindingView.btn_register;
		btn_binding_back = bindingView.btn_register_back;
		btn_binding_back.setText(RHelper.getStringResIDByName(context, 
    			"p7725_sdk_tv_binding_do_not"));
		btn_binding.setText(RHelper.getStringResIDByName(context, 
    			"p7725_sdk_tv_binding_to"));
		bindingView.tv_register_title.setText(RHelper.getStringResIDByName(context, 
    			"p7725_sdk_tv_binding_title"));
		
		// 绑定按钮
		btn_binding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: username, password, confirmation, email, then whether
				// the two passwords match; the first failure shows its toast and stops.
				String register_input_username = et_binding_input_username.getText().toString().trim();
				if(register_input_username == null||register_input_username.equals("")){
					Toasts.makeText(context, context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_no_username")));
					return;
				}

				String password = et_binding_input_pass.getText().toString().trim();
				if(password == null||password.equals("")){
					Toasts.makeText(context, context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_no_password")));
					return;
				}

				String password_sure = et_binding_input_passok.getText().toString().trim();
				if(password_sure == null || password_sure.equals("")){
					Toasts.makeText(context, context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_no_password_sure")));
					return;
				}

				String email = et_binding_input_email.getText().toString().trim();
				if(email == null || email.equals("")){
					Toasts.makeText(context, context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_no_email")));
					return;
				}

				// 两次密码不一致
				if(!password_sure.equals(password)){
					Toasts.makeText(context, context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_no_password2")));
					return;
				}

				// The new username is sent in lower case, together with the quick-login username
				// that is being bound to it.
				bingdingQuickLoginRequest(register_input_username.toLowerCase(),
						password, email, user.getUsername());
			}
		});

		// 取消绑定按钮按钮
		btn_binding_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skipping leaves the stored bound flag unchanged, so the same quick-login user
				// sees the form again on the next visit.
				bindingRelativeLayout.setVisibility(RelativeLayout.GONE);
				showWeb();
			}
		});
	}
	
	// 快捷登录绑定请求，使用线程+Handler
	private void bingdingQuickLoginRequest(final String username,final String password,
			final String email, final String quickLoginUsername) {
		// Shows the loading dialog; it is closed by mHandler when the result message arrives.
		showDialod("logining...");
		final Message message = new Message();
		new Thread(new Runnable() { 
			@Override
			public void run() {
				// The binding request runs on this worker thread, and its outcome goes back to the
				// main thread only as a Message.
				JSONObject jsonObject = userManager.bindingQuickLoginData(username,password,email,
						quickLoginUsername);
				User user = userManager.parseJSON(jsonObject);
				if (user != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", user);
					message.setData(bundle);
					// Code 13 is treated as success: the account is saved to XML and to the SD
					// card, marked as bound, remembered as the current name and stored as the
					// logged-in user.
					if (user.getCode() == 13) {// 绑定成功
						// 保存用户数据到本地
						userManager.saveDataToXML(jsonObject, username);
						SDCardUtil sdCardUtil = new SDCardUtil();
						sdCardUtil.saveDataBySDCard(jsonObject, username);
						// 未绑定状态改为已绑定状态
						userManager.saveQuickLoginData(null, true);
						OtherManager.rememberCurrentUserName(context, username);
						
						// The server and role values of the user logged in until now are copied to
						// the new user, so pay() checks and the URL parameters still find them.
						user.setServerid(UserDeclare.getUser(activity).getServerid());
						user.setRoleid(UserDeclare.getUser(activity).getRoleid());
						user.setRolename(UserDeclare.getUser(activity).getRolename());
						
						UserDeclare.setUser(user);
						UserDeclare.saveUserToSP(context, jsonObject);
						
						message.what = 1;
					} else {
						message.what = 3;
					}
				} else {
					// A null parse result is reported as what 4, which mHandler shows as a
					// timeout.
					message.what = 4;// 超时
				}
				mHandler.sendMessage(message);
			}
		}).start();

	}

	// Starts the billing chain for the SKU set by deposit(); on success it queries the inventory,
	// and that query decides between consuming and purchasing.
	private void initBilling() {
		try 
		{
			mHelper.startSetup(new OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					dismiss();
					if (!result.isSuccess()) {
						// The listed response codes show an alert and leave the activity open; any
						// failure code not listed here shows nothing.
						switch (result.getResponse()) {
						case IabHelper.BILLING_UNAVAILABLE:
							complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_setup_isSuccess_BILLING_UNAVAILABLE")), false);
							break;
						case 4:
							complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_setup_isSuccess_ITEM_UNAVAILABLE")), false);
							break;
						case 5:
							complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_purchase_failure")), false);
							break;
						case 6:
							complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_purchase_failure")), false);
							break;
						case 7:
							complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_purchase_failure")), false);
							break;
						case 8:
							complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_purchase_failure")), false);
							break;
						}
					} else {
						 // The query asks for details of this one SKU only, so the price and the
						 // owned purchase checked in mGotInventoryListener refer to it.
						 list = new ArrayList<String>();
				         list.add(SKU_GAS);
				         mHelper.queryInventoryAsync(mGotInventoryListener,list);
				         
				    	showDialod("加載中...");
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Posts to mHandler so the order is updated and the purchase flow starts on the main
        // thread.
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) 
        {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
					if (result.isFailure()) {
						// handle error here
						switch (result.getResponse()) {
						// Response 6 shows a fixed payment failure text; every other failure shows
						// the result's own text.
						case 6:
							complain(getResources().getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_pay_failure")),false);
							break;
						default:
							complain(result.toString(),false);
							break;
						}
					}
					else 
					{
		         		// If the store returns no details for the SKU, the chain stops here with
		         		// no message.
		         		SkuDetails localSkuDetails = inventory.getSkuDetails(SKU_GAS);
		                if(localSkuDetails!=null)
		                {
		                	// The order takes the store price, SKU, type and description before
		                	// any purchase is made.
		                	order.setAgentMoney(localSkuDetails.getPrice());//设置界面金额
		                	order.setSku(localSkuDetails.getSku());
		                	order.setItemType(localSkuDetails.getType());
		                	order.setDescription(localSkuDetails.getDescription());
		                	
		         			Purchase localPurchase = inventory.getPurchase(SKU_GAS);
			                // An already owned purchase of this SKU with a matching payload is
			                // consumed and submitted instead of being bought again; a missing or
			                // mismatched one leads to a new purchase flow.
			                if ((localPurchase!=null)&&(verifyDeveloperPayload(localPurchase)))
			                {
			                	mHelper.consumeAsync(inventory.getPurchase(SKU_GAS), mConsumeFinishedListener);
			                }
			                else
			                {
			                	// RC_REQUEST is the request code that onActivityResult hands to
			                	// mHelper.handleActivityResult to finish this flow.
			                	mHelper.launchPurchaseFlow(activity, SKU_GAS, RC_REQUEST, mPurchaseFinishedListener, payload);
			                	showDialod("加載中...");
			                }
		                	
		                }
					}
				}
			});
        }
    };
	
    // Final billing step: only after a successful consume is the order completed and sent to the
    // server.
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
        	
			mHandler.post(new Runnable() {
				@Override
				public void run() {
			        dismiss();
			        if (result.isSuccess()) 
			        {
			        	Print.out("消耗成功："+SKU_GAS);
			        	// Store order id, purchase time, original JSON and signature are copied
			        	// into the order so the server receives the signed purchase data.
			        	order.setAgentOrder(purchase.getOrderId());
			        	order.setPayTime(purchase.getPurchaseTime());
			        	order.setSignedData(purchase.getOriginalJson());
			        	order.setSignature(purchase.getSignature());
			        	String amount = order.getAmount();
			        	
			        	// Revenue is passed to the payment tracker only when the amount is neither
			        	// null, empty nor the text "null".
			        	if(amount!=null &&!"".equals(amount)&&!"null".equals(amount)){
			        		double revenue = Double.valueOf(amount);
				        	System.out.println("revenue : "+revenue);
			        		ThirdPartySDKPluginsContainer.getSingleton(context)
		        			.getMobilePaymentTracker().paymentTrackPurchases(revenue,
		        					purchase.getOriginalJson(), purchase.getSignature());
			        	}
			        	
			        	new Thread(new Runnable() {
							@Override
							public void run() {
								// The id "0" marks a new order: submitOrder then keeps it in the
								// local database when the server gives no answer.
								submitOrder(context,order,"0",mHandler);
							}
						}).start();
			        	
			        }
			        else
			        {
			        	Print.out("消耗失败："+SKU_GAS);
			        	complain(getResources().getString(RHelper.getStringResIDByName(context, "com_7725_consume_failure"))+String.valueOf(result), false);
			        }
				}
			});
        }
    };
    

    @SuppressLint("HandlerLeak") 
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismiss();
			Bundle bundle = msg.getData();
			// Null for messages without a "user" entry, such as the submit results; only case 3
			// reads it.
			User user = (User) bundle.getSerializable("user");
			switch (msg.what) {
			case 1:// 绑定成功
				// Removing dialog 2 discards the cached progress dialog, so the next showDialog(2)
				// builds a new one through onCreateDialog.
				removeDialog(2);

				bindingRelativeLayout.setVisibility(RelativeLayout.GONE);
				Toasts.makeTextLong(context, 
						RHelper.getStringResIDByName(context, "p7725_sdk_tv_binding_success"));
				showWeb();
				break;
			case 2:
				 // Sent by submitOrder when a new order got no server result; the order stays
				 // stored and the activity remains open.
				 complain(activity.getResources().getString(RHelper.getStringResIDByName(context, "com_7725_submit_FAIL__1")),false);
				break;
			case 3:
				showDialog(user.getMessage(),null);
				break;
			case 4://超时
				showDialog(getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_timeout")),null);
				break;
			default:
				break;
			}
			
			// Set only by a successful submitOrder call; a result code of 4 closes the activity
			// once the user confirms, and any other code only shows the message.
			PayResult newpayResult = (PayResult) bundle.getSerializable("pay");
			if (newpayResult != null) {// 如果储值未成功，提示消息
				if(newpayResult.getCode()==4){
					complain(newpayResult.getMessage(),true);
					return;
				}
				complain(newpayResult.getMessage(),false);
			}
		}
	};
	
	// Posts showDialog(2) to mHandler, so it can be called from the bridge and listener threads;
	// the dialog text is set in onCreateDialog.
	void showDialod(String str){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showDialog(2);
			}
		});
	}
	
	// Posts the check to mHandler, so calls made from other threads are safe to issue and a dialog
	// that is absent or already hidden is skipped.
	void dismiss(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the only dialog built here; other ids go to the base class.
		if (id == 2) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("加載中...");
			return progressDialog;
		} else {
			return super.onCreateDialog(id);
		}
	}
	
	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The fixed payload is compared ignoring case, and a null payload from the purchase gives
        // false.
        return this.payload.equalsIgnoreCase(payload);
    }
    
    
    // Every billing and payment message goes through this method; isFinish decides whether
    // confirming also closes the activity.
    void complain(String message,boolean isFinish) {
    	alert(message,isFinish);
    }

    //'确认'弹窗
    void alert(String message,final boolean isFinish) {
    	// A finishing activity gets a long toast instead of the dialog.
    	if(activity.isFinishing()){
    		Toasts.makeTextLong(activity, message);
    	}else{
    		 // The dialog cannot be cancelled or closed by an outside touch, so the neutral button
    		 // is the only way out and, with isFinish true, it finishes the activity.
    		 AlertDialog bld = new AlertDialog.Builder(this)
    			    .setMessage(message)
    			    .setNeutralButton(context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_sure")),new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    				    	if (isFinish) {
    				    		finish();
    						}
    					}
    				}).create();
    	     bld.setCanceledOnTouchOutside(false);
    	     bld.setCancelable(false);
    	     bld.show();
    	}
    	

    }
    
    /**
     * 提交订单到服务器
     * @param context
     * @param order
     * @param id
     * @param mHandler
     */
    public static void submitOrder(final Context context, final Order order, final String id,final Handler mHandler) {
		// Runs on its own thread, so callers on other threads are not blocked; the order is
		// written to DBManager3 before the request so it is kept if the request fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DBManager3 dbManager3 = new DBManager3(context);
				try {
					// Stored as its text form, keyed by its order id.
					dbManager3.addOrder(order.toString(), order.getOid());
				} catch (Exception e) {
					e.printStackTrace();
				}
				dbManager3.closeDB();
				
				BillingManager billingManager = new BillingManager();
				Message message = Message.obtain();
				PayResult payResult = billingManager.submit(context, order, "无");
				// A non-null result counts as an answer: the stored row is removed by id when id
				// is not "0", the result goes to the handler when there is one, and the row for
				// this order id is removed in every case.
				if (payResult != null) {
					System.out.println(payResult.toString());
					if(!id.equals("0")){
						//删除订单
						dbManager3 = new DBManager3(context);
						dbManager3.deleteById(id);
						dbManager3.closeDB();
					}
					if(mHandler!=null){
						Bundle bundle = new Bundle();
						bundle.putSerializable("pay", payResult);
						message.setData(bundle);
						mHandler.sendMessage(message);
					}else{
						Print.out("储值成功");
					}
					dbManager3 = new DBManager3(context);
					dbManager3.deleteByOrderid(order.getOid());
					dbManager3.closeDB();
				} else {
					// With no result, only a new order (id "0") is stored again and reported as
					// message 2; for any other id the row written above stays and nothing is sent.
					if(id.equals("0")){
						//添加订单
						dbManager3 = new DBManager3(context);
						try {
							dbManager3.addOrder(order.toString(), order.getOid());
						} catch (Exception e) {
							e.printStackTrace();
						}
						dbManager3.closeDB();
						
						if(mHandler!=null){
							mHandler.sendEmptyMessage(2);
						}else{
							Print.out("请求超时");
						}
					}
					
				}

			}
		}).start();

	}
    
    /**
     * 取消储值
     * @param context
     * @param order
     */
    public static void billingCancelOrder(final Context context, final Order order) {
		// The cancel request runs on its own thread, and its result is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BillingManager billingManager = new BillingManager();
				PayResult payResult = billingManager.billingCancelOrder(context, order);
				if(payResult!=null){
					System.out.println(payResult.toString());
				}
			}
		}).start();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	System.out.println("requestCode : "+requestCode);
    	System.out.println("resultCode : "+resultCode);
    	// The billing helper gets the result first; only a result it does not handle goes to the
    	// base class.
    	if(!mHelper.handleActivityResult(requestCode,resultCode, data)){
    		super.onActivityResult(requestCode, resultCode, data);
    	}
		
    }
	
	void showDialog(String msg,OnClickListener listener){
		// Shows the message with a single confirm button through DialogUtils; the listener may be
		// null.
		DialogUtils.showDialog(context, msg, context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_sure")),listener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The helper is disposed and set to null when the activity is destroyed.
		if(mHelper!=null){
			mHelper.dispose();
			mHelper = null;
		}
		
		// Closes the progress dialog if it is still showing when the activity is destroyed.
		dismiss();
	}
	
	private void checkNet() {
		// Only the offline case is handled here; with a network the page load is left to showWeb.
		if (!CheckNetUtils.isNetworkConnected(context)) {
			webView.loadUrl("file:///android_asset/html/error/error.html");// 加载网络加载错误界面
		}
	}
	
	private void showWeb(){
		// The back button and header become active for the web page, whether it comes straight
		// from showView or after binding.
		backButton.setOnClickListener(this);
		headLinearLayout.setVisibility(View.VISIBLE);
		
		progressDialog = new ProgressDialog(activity);
		
		list = getIntent().getStringArrayListExtra(PARAMS);
		
		// Without the intent extra, no URL is built and nothing is loaded.
		if(list != null){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						webUtil = new WebUtil();
						// Reading properties, fetching the server time and building the URL run on
						// this thread, and the WebView is touched only in the post at the end.
						Properties prop = webUtil.getProperties(context);
						
						urls = prop.getProperty(HEAD_URL);
						
						
						deposit_url = prop.getProperty(DEPOSIT_URL);
						
						game = getString(RHelper.getStringResIDByName(context, "com_7725_sdkProtocolGame"));
						token = getString(RHelper.getStringResIDByName(context, "com_7725_sdkProtocolToken"));
						
						long apiTime = WebUtil.getAPISystemTime(context);
						timestamp = System.currentTimeMillis() / 1000;
						if(apiTime!=0){
							// The expression reduces to apiTime, so a non-zero server time
							// replaces the local seconds.
							timestamp = apiTime - timestamp + timestamp;
						}
						
						String server = list.get(0);
						String role = list.get(1);
						
						userManager = new UserManager(context, null);
						
						HashMap<String, Object> userMap = userManager.getUserParams();
						
						String roleid = list.get(2);
						
						String info = list.get(3);
						
						// Query parameters for the deposit URL: game, server, role name, role id,
						// caller info, package name and SIM operator.
						HashMap<String, Object> titleMap = new HashMap<String, Object>();
						titleMap.put("game", game);
						titleMap.put("server", server);
						titleMap.put("role", role);
						titleMap.put("roleid", roleid);
						titleMap.put("info", info);
						titleMap.put("package_name", context.getPackageName());
						
						/*
						 * 增加SIM卡运营商传递给前端页面
						 */
						String simoperator = PhoneIdUtils.getSIMOperator(context);
						titleMap.put("simoperator", simoperator);
						/*
						 * 取得AndroidManifest.xml中名称含com_7725_的meta-data
						 */
						ApplicationInfo appInfo = getPackageManager()
								.getApplicationInfo(getPackageName(),
										PackageManager.GET_META_DATA);
						Bundle bundle = appInfo.metaData;
						if (bundle != null) {
							// Every application meta-data entry whose key contains "com_7725_" is
							// passed as a parameter under its own key.
							Set<String> keySet = bundle.keySet();
							for (String key : keySet) {
								Object object = bundle.get(key);
								if(key.contains("com_7725_")){
									titleMap.put(key, object);
								}
							}
						}
						
						//至后台的url地址
						deposit_url = webUtil.connectUrl(deposit_url, titleMap);
						Print.out("deposit_url: "+deposit_url);
						
						// The map is rebuilt for the head URL from the common parameters plus the
						// stored username, timestamp and access token.
						titleMap.clear();
						titleMap = UserManager.addCommon(context);
						
						titleMap.put("username", userMap.get("username"));
						titleMap.put("timestamp", userMap.get("timestamp"));
						titleMap.put("accesstoken", userMap.get("accesstoken"));
						
						// The finished deposit URL is encoded as UTF-8 so it travels as one
						// parameter value inside the head URL.
						deposit_url = URLEncoder.encode(deposit_url, "UTF-8");
						titleMap.put(REDIRECT_URL, deposit_url);
						
						// The signature is computed over every entry put so far, redirect_url
						// included, so any parameter added after this line is not signed.
						titleMap.put("sign", SignUtils.getSign(context, titleMap));	// 生成签名
						
						urls = webUtil.connectUrl(urls, titleMap);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The WebView setup and the load are posted to the main thread because views
					// must be used there.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Page scripts reach JsInterface under the name "android".
							webView.addJavascriptInterface(new JsInterface(),"android");
							webView.setWebChromeClient(new MyWebChromeClient());
							webView.setWebViewClient(new MyWebViewClient());
							webView.setFocusable(true);
							webView.setFocusableInTouchMode(true);
							
							webView.setVerticalScrollBarEnabled(false);//去掉滚动条
							webView.setHorizontalScrollBarEnabled(false);//去掉滚动条
							
							// Only this game string gets an initial scale of 80; every other game
							// keeps the default scale.
							if(getString(RHelper.getStringResIDByName(context, "com_7725_sdkProtocolGame")).equals("daojianol")){
								webView.setInitialScale(80);
							}
							
							WebSettings webSettings = webView.getSettings();
							webSettings.setBuiltInZoomControls(false);
							webSettings.setSupportZoom(false);
							
							webSettings.setPluginsEnabled(true);
							//设置渲染优先级为高
							webSettings.setRenderPriority(RenderPriority.HIGH);
							
							// urls is the signed start URL, or whatever it holds if building it
							// threw an exception.
							webView.loadUrl(urls);
						}
					});
					
				}
			}).start();
		}
		
	}
	
	// History and cache are cleared so the deposit start page loads again fresh; called after the
	// failure alerts.
	private void showDepositsUrl(){
		webView.clearHistory();
		webView.clearCache(true);
		webView.loadUrl(urls);
	}

	// Methods called from page scripts through the "android" bridge.
	class JsInterface {

		/**
		 * Empty or null input is ignored; otherwise a new order is created and the purchase chain
		 * starts through initBilling.
		 */
		public void deposit(String str) {
			
			if(str==null||"".equals(str)){
				return;
			}
			
			order = null;
			order = new Order(context);
			
			Print.out("传入的参数");
			Print.out(str);
			showDialod("加載中...");
			
			BillingManager billingManager = new BillingManager();
			
			// saveData fills the order and returns its fields, and index 17 is split on colons:
			// "a:b" gives SKU "b", while a value without a colon gives an empty SKU.
			String[] temp17 = billingManager.saveData(str,order)[17].split(":");
			SKU_GAS = temp17.length > 1 ? temp17[1]:"";//获取商品ID
			
			System.out.println(order.toString());
			initBilling();
			  
		}
		/**
		 * 提示页面传来的消息，确认后返回登录页
		 */
		public void outTime(String str) {
			// Only a string whose first part is "message" is shown, and confirming it opens
			// LoginActivity and closes this screen.
			String[] strs = str.split(":");
			if(strs[0].equals("message")){
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setMessage(strs[1])
						.setPositiveButton(
								context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_sure")),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = new Intent(context,
												LoginActivity.class);
										startActivity(intent);
										finish();
									}
								}).create();
				dialog.show();
			}
			
		}
		/**
		 * 关闭该页面
		 */
		public void closeButton(){
			// Lets the page close the activity.
			finish();
		}
		
		/**
		 * MyCard 购点卡
		 * @param str
		 */
		public void MyCardPoint(String str){
			System.out.println("point_url : "+str);
			// A non-empty URL is opened with ACTION_VIEW and this activity is closed; null or
			// empty input is ignored.
			if(str!=null&&!"".equals(str)){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(str));
				startActivity(intent);
				finish();
			}
		}
		/**
		 * MyCard 储值卡
		 * @param str
		 */
		public void MyCardBilling(String str){
			System.out.println("billing_url : "+str);
			// Same flow as MyCardPoint: a non-empty URL opens externally and this activity
			// finishes.
			if(str!=null&&!"".equals(str)){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(str));
				startActivity(intent);
				finish();
			}
		}

	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case 1008://返回
			// The activity closes only when the last finished URL contains "7725" and not "step";
			// otherwise the start URL is reloaded after clearing history and cache, so a back
			// press mid-flow returns to the start page.
			if(finishUrl != null && !finishUrl.contains("step") && finishUrl.contains("7725")){
	        	finish();
	        }else{
	        	webView.clearHistory();
	        	webView.clearCache(true);
	        	webView.loadUrl(urls);
	        }
			break;
		}
	}
	
	public class MyWebChromeClient extends WebChromeClient {
		
		AlertDialog alertDialog;
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
			alertDialog = new AlertDialog.Builder(context)
							.setMessage(message)
							.setPositiveButton(
									context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_sure")),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											alertDialog.dismiss();
											
											// Confirming the success text closes the activity,
											// while the failure, error, PIN format and password
											// texts reload the start page; any other message only
											// closes the dialog.
											if(message.trim().contains("儲值成功")){
												DepositsActivity.this.finish();
											}else if(message.trim().contains("儲值失敗")
													||message.trim().contains("儲值錯誤")
													||message.trim().equalsIgnoreCase("PIN format incorrect .")
													||message.trim().equalsIgnoreCase("請輸入正確的上線密碼")){
												showDepositsUrl();
											}
										}
									}).create();
			alertDialog.setCancelable(false);
			
			alertDialog.show();
			// The script result is confirmed at once, so the page continues before the user
			// presses the button.
			result.confirm();
			Log.d(getClass().getSimpleName(), "onJsAlert url : " + url);
			return true;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The progress value from the WebView, 0 to 100, drives the progress bar.
			bar.setProgress(newProgress);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override         
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the platform's own pages load here, beside the script bridge; other sites open in the browser.
			if (Uri.parse(urls).getHost().equals(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading url : "+url);
			// Returning true means the WebView does not navigate by itself; either the loadUrl
			// above or the external intent handles the URL.
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Recorded so the back button can tell from the last page whether to finish or to
			// reload.
			finishUrl = url;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On any load error the local error page replaces the page that failed.
			view.loadUrl("file:///android_asset/html/error/error.html");// 加载网络加载错误界面
			
		}
		
	}
	

}
