/*
 * Wraps the Play Store billing service, API version 3, for one-time "inapp" items. startSetup must
 * come first: it binds the service into mService, which queryInventory, launchPurchaseFlow and
 * consumeAsync all call through. A purchase spans two calls: launchPurchaseFlow stores the request
 * code and listener, then handleActivityResult, fed from the activity's onActivityResult, matches
 * them and delivers a verified Purchase. Inventory queries and consumption run on new threads and
 * call their listeners there, and dispose unbinds the service and drops any pending listener.
 */
package com.solvemex.gamesdk.util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play 内购（billing API 3）：绑定服务、查询、购买、消耗
 */
public class IabHelper {
	/**
	 * These codes reach listeners inside IabResult. Non-negative values are the store's own
	 * response codes, with 0 as success and 3 used for missing billing. Negative values are set
	 * here for failures the store did not report.
	 */
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int REMOTE_EXCEPTION = -1001;
	public static final int BAD_RESPONSE = -1002;
	public static final int VERIFICATION_FAILED = -1003;
	public static final int SEND_INTENT_FAILED = -1004;
	public static final int USER_CANCELLED = -1005;
	public static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * The only product type this class ever sends to the service.
	 */
	static final String INAPP = "inapp";

	Context mContext;
	/**
	 * Base64 X.509 key that verify checks every purchase against.
	 */
	String mPublicKey;
	/**
	 * mBound records whether bindService succeeded, so dispose unbinds only a live binding.
	 */
	boolean mDebug, mBound;
	IInAppBillingService mService;
	ServiceConnection mConnection;
	/**
	 * mRequestCode and mPurchaseListener hold the single pending purchase between
	 * launchPurchaseFlow and handleActivityResult; a new launch replaces them.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		// Stores the application context rather than the caller's, so the binding is not tied to
		// one activity.
		mContext = context.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	void log(String msg) {
		if (mDebug) {
			Log.d("IabHelper", msg);
		}
	}

	/**
	 * The listener is called either at once, when binding cannot start, or later from
	 * onServiceConnected once isBillingSupported answers.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as BILLING_UNAVAILABLE, so a null interface from the binder is reported
				// as unavailable rather than as success.
				int response = BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
					}
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				log("Billing setup: " + response);
				listener.onIabSetupFinished(new IabResult(response, response == 0
						? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the interface is dropped; mBound stays true, so dispose still unbinds.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind intent to the Play Store app.
		intent.setPackage("com.android.vending");
		// bindService runs only when a matching service exists, and its result is also saved in
		// mBound. Either failure reports BILLING_UNAVAILABLE right away, and no onServiceConnected
		// follows.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !(mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** 在后台线程查询已购买商品及商品信息，监听器在该线程回调 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener, final List<String> moreSkus) {
		// The blocking binder calls run off the caller's thread. The listener gets the same
		// Inventory object, filled as far as the query got.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inv, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				log("Inventory: " + result);
				listener.onQueryInventoryFinished(result, inv);
			}
		}).start();
	}

	/**
	 * Works in two phases: it pages through owned purchases, then fetches details for those SKUs
	 * plus moreSkus. A store error is returned as an IabResult, while RemoteException and
	 * JSONException are thrown to the caller.
	 */
	IabResult queryInventory(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		String pkg = mContext.getPackageName();
		boolean verified = true;
		String continuation = null;
		// Purchases come in pages; each response's continuation token is passed to the next call
		// until it is null or empty.
		do {
			Bundle owned = mService.getPurchases(3, pkg, INAPP, continuation);
			int response = getResponseCode(owned);
			if (response != 0) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null) {
				return new IabResult(BAD_RESPONSE, "Bundle returned from getPurchases() lacks the purchase data.");
			}
			// Each purchase JSON is paired by index with its signature. Verified purchases go into
			// the map keyed by SKU, so a later one for the same SKU replaces the earlier.
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i))) {
					Purchase p = new Purchase(INAPP, data.get(i), signatures.get(i));
					inv.mPurchaseMap.put(p.getSku(), p);
				} else {
					// An unverified purchase is skipped, but paging goes on; the failure is
					// returned only after all pages, and the verified purchases stay in inv.
					verified = false;
				}
			}
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuation));
		if (!verified) {
			return new IabResult(VERIFICATION_FAILED, "Purchase signature verification failed.");
		}

		// The detail query covers owned SKUs plus requested ones without duplicates; for example,
		// owned [a] with moreSkus [a, b] asks for [a, b].
		ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
		for (String sku : moreSkus) {
			if (!skus.contains(sku)) {
				skus.add(sku);
			}
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(3, pkg, INAPP, query);
		int response = getResponseCode(details);
		if (response != 0) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list == null) {
			return new IabResult(BAD_RESPONSE, "Bundle returned from getSkuDetails() lacks DETAILS_LIST.");
		}
		for (String json : list) {
			SkuDetails d = new SkuDetails(INAPP, json);
			inv.mSkuMap.put(d.getSku(), d);
		}
		return new IabResult(0, "Inventory refresh successful.");
	}

	/** 打开商店购买界面，结果经 handleActivityResult 回调 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
			int response = getResponseCode(buy);
			if (response == 0) {
				PendingIntent pi = buy.getParcelable("BUY_INTENT");
				// The request code and listener are stored before the intent starts, so
				// handleActivityResult can match the result when it arrives.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				log("Launching buy intent for " + sku);
				// Sent with an empty fill-in intent and zero flags; the outcome returns to act's
				// onActivityResult under requestCode.
				act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item.");
		} catch (SendIntentException e) {
			result = new IabResult(SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Any failure to start clears the pending listener and reports at once with a null
		// purchase.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, null);
	}

	/** 处理购买界面返回；不是本次购买的请求码时返回 false */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes a local copy and then clears the field, so each launch reports at most once.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Also false when no purchase is pending, for example after its result was delivered or
		// dispose cleared the listener.
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// Checks run in this order: cancel, any other non-OK code, missing data, the store's error
		// code, then the payload. The first match decides the result. Because a missing
		// RESPONSE_CODE reads as 0, an intent without it goes on to the payload checks.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new IabResult(BAD_RESPONSE, "Null data in IAB result.");
		} else if (getResponseCode(data.getExtras()) != 0) {
			int response = getResponseCode(data.getExtras());
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (json == null) {
				result = new IabResult(BAD_RESPONSE, "IAB returned null purchase data.");
			} else if (!verify(json, signature)) {
				result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(INAPP, json, signature);
					result = new IabResult(0, "Success");
				} catch (JSONException e) {
					result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		log("Purchase: " + result);
		// The listener is called on whatever thread handleActivityResult runs on.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** 在后台线程消耗商品，监听器在该线程回调 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The store's response code for the purchase token is passed through unchanged
					// as the result code.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				log("Consume: " + result);
				listener.onConsumeFinished(purchase, result);
			}
		}).start();
	}

	/**
	 * A second call finds mBound false, so it only clears the fields again.
	 */
	public void dispose() {
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/** RESPONSE_CODE 缺省为 0（成功），可能是 Integer 或 Long */
	static int getResponseCode(Bundle b) {
		// For example, a Long 7 gives 7, while a null bundle, a missing key or a non-number value
		// gives 0.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	/** 用开发者公钥（Base64 X509）以 SHA1withRSA 校验签名；公钥或签名为空即失败 */
	boolean verify(String data, String signature) {
		if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The check runs over the UTF-8 bytes of the exact purchase JSON string, and both the
			// key and the signature are decoded as Base64 with DEFAULT flags.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any decoding or key error counts as a failed check instead of escaping as an
			// exception.
			log("Signature check failed: " + e);
			return false;
		}
	}
}
