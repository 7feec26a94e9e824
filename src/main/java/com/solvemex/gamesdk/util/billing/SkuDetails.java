/*
 * Parses one product's JSON into id, type, price and description. The type falls back to the
 * itemType argument when the JSON has no "type" key, and any other absent key becomes an empty
 * string.
 */
package com.solvemex.gamesdk.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品信息（商店返回的商品 JSON）
 */
public class SkuDetails {
	String mSku, mType, mPrice, mDescription;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mType = o.optString("type", itemType);
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
