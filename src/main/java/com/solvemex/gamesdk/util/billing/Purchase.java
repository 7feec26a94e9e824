/*
 * Parses one purchase's JSON with org.json into order id, product id, purchase time, developer
 * payload and token. The raw JSON text and the signature are stored exactly as they were passed
 * in.
 */
package com.solvemex.gamesdk.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔购买（商店返回的购买 JSON 及其签名）
 */
public class Purchase {
	String mOrderId, mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;
	long mPurchaseTime;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string and optLong zero when a key is absent, so JSON with
		// missing fields still builds a Purchase; only text that is not valid JSON makes the
		// constructor throw JSONException.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}
}
