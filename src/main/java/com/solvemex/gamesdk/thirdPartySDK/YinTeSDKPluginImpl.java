/*
 * Wraps MobileAppTracker: onCreate builds it from the tracker id and key string resources and
 * records an install, onStart records an open action, and paymentTrackPurchases records purchases.
 * Calls made before onCreate, or after an onCreate that had no Context, do nothing because the
 * tracker stays null.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Context;

import com.mobileapptracker.MobileAppTracker;
import com.solvemex.gamesdk.util.RHelper;

public class YinTeSDKPluginImpl implements IMobilePaymentTracker,ISDKPluginLifeCycle {

	/**
	 * An instance field on the singleton, so it survives later getSingleton calls; each onCreate
	 * replaces it and records another install.
	 */
	private MobileAppTracker _mobileAppTracker;
	private static YinTeSDKPluginImpl _yinTeSDKPluginImplSingleton;
	private static Context _context;

	public static YinTeSDKPluginImpl getSingleton(Context context) {

		if (_yinTeSDKPluginImplSingleton == null) {
			_yinTeSDKPluginImplSingleton = new YinTeSDKPluginImpl();
		}

		_context = context;

		return _yinTeSDKPluginImplSingleton;
	}

	@Override
	public void onCreate() {
		if (_context != null) {
			_mobileAppTracker = new MobileAppTracker(_context,
					_context.getString(RHelper.getStringResIDByName(_context,
							"com_7725_mobile_payment_tracker_id")),
					_context.getString(RHelper.getStringResIDByName(_context,
							"com_7725_mobile_payment_tracker_key")));
			_mobileAppTracker.trackInstall();
		}
	}

	@Override
	public void onStart() {
		if (_mobileAppTracker != null) {
			System.out.println("!!!!!!!onStart!!!!!!!!");
			_mobileAppTracker.trackAction("open");
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void paymentTrackPurchases(Double price, String consumableItemCategory, String consumableItemID) {
		if (_mobileAppTracker != null) {
			// The currency is always USD, with an empty string in the next position; a null price
			// throws NullPointerException when it is unboxed.
			_mobileAppTracker.trackAction("purchase", price.doubleValue(),
					"USD", "", consumableItemCategory,
					consumableItemID);
		}
	}
}
