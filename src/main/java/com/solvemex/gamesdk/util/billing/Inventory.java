/*
 * Holds product details and purchases in two maps keyed by SKU; a SKU never added returns null.
 * The maps are package-private, so only classes in this package can fill them.
 */
package com.solvemex.gamesdk.util.billing;

import java.util.HashMap;

/**
 * 查询到的商品信息及已购买未消耗的商品
 */
public class Inventory {
	HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
