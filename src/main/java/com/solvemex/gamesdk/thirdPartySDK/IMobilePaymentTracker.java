/*
 * Tracker contract for reporting one purchase: its price, item category and item id.
 */
package com.solvemex.gamesdk.thirdPartySDK;

public interface IMobilePaymentTracker {

	public abstract void paymentTrackPurchases(Double price, String consumableItemCategory, String consumableItemID);
}
