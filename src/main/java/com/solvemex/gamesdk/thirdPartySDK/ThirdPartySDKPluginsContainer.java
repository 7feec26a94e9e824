/*
 * Picks, for each tracking service, either the working plugin or its do-nothing counterpart, so
 * callers never need null checks. Each getter reads an enable flag from a string resource, caches
 * it in a field, and returns the matching singleton. getSingleton refreshes the static Context on
 * every call and must run before any getter.
 */
package com.solvemex.gamesdk.thirdPartySDK;

import android.content.Context;

import com.solvemex.gamesdk.util.RHelper;

public class ThirdPartySDKPluginsContainer {

	private static ThirdPartySDKPluginsContainer _ThirdPartySDKPluginsContainer;
	/**
	 * Replaced on every getSingleton call, and the getters pass this same Context on to the plugin
	 * singletons.
	 */
	private static Context _context;

	/**
	 * Each flag stays null until its getter first runs and then holds the resource text; only the
	 * exact string true enables a plugin, so True or true with a trailing space disables it.
	 */
	private String _enableMobilePaymentTracker;
	private String _enableMobileAirPushAdvertisementTracker;
	private String _enableMobileBearMediaAdvertisementTracker;
	private String _enableMobileInMobiAdvertisementTracker;

	private String _enableMobileKuADCPAAdvertisementTracker;

	private String _enableMobileAdvertiserAAdvertisementTracker;
	private String _enableMobileChartboostAdvertisementTracker;

	public static ThirdPartySDKPluginsContainer getSingleton(Context context) {

		if (_ThirdPartySDKPluginsContainer == null) {
			_ThirdPartySDKPluginsContainer = new ThirdPartySDKPluginsContainer();
		}

		_context = context;

		return _ThirdPartySDKPluginsContainer;
	}

	public IMobilePaymentTracker getMobilePaymentTracker() {

		// The flag is read once and cached, so later getSingleton calls with another Context reuse
		// the first answer.
		if (_enableMobilePaymentTracker == null) {
			_enableMobilePaymentTracker = _context.getString(RHelper
					.getStringResIDByName(_context,
							"com_7725_enable_mobile_payment_tracker"));
		}
		
		// When enabled, this also hands the current Context to YinTeSDKPluginImpl; otherwise it
		// returns the shared no-op, whose paymentTrackPurchases ignores its arguments.
		if ("true".equals(_enableMobilePaymentTracker)) {
			return YinTeSDKPluginImpl
					.getSingleton(_context);
		} else {
			return YinTeSDKPluginDoNotingImpl.getSingleton();
		}

	}

	public IAirPushAdvertisementTracker getAirPushAdvertisementTracker() {

		if (_enableMobileAirPushAdvertisementTracker == null) {
			_enableMobileAirPushAdvertisementTracker = _context
					.getString(RHelper
							.getStringResIDByName(
									_context,
									"com_7725_enable_mobile_airpush_advertisement_tracker"));
		}

		if ("true".equals(_enableMobileAirPushAdvertisementTracker)) {
			// Calling getSingleton here also overwrites the Context stored by AirPushSDKPluginImpl
			// with this container's Context.
			return AirPushSDKPluginImpl.getSingleton(_context);
		} else {
			return AirPushSDKPluginDoNotingImpl.getSingleton();
		}

	}

	public ISDKPluginLifeCycle getBearMediaTracker()
	{
		if (_enableMobileBearMediaAdvertisementTracker == null) {
			_enableMobileBearMediaAdvertisementTracker = _context
					.getString(RHelper
							.getStringResIDByName(
									_context,
									"com_7725_enable_mobile_bearMedia_advertisement_tracker"));
		}

		if ("true".equals(_enableMobileBearMediaAdvertisementTracker)) {
			return BearMediaSDKPluginImpl.getSingleton(_context);
		} else {
			return BearMediaSDKPluginDoNotingImpl.getSingleton();
		}

	}

	public IInMobiAdvertisementTracker getInMobiAdvertisementTracker()
	{
		if (_enableMobileInMobiAdvertisementTracker == null) {
			_enableMobileInMobiAdvertisementTracker = _context
					.getString(RHelper
							.getStringResIDByName(
									_context,
									"com_7725_enable_mobile_inmobi_advertisement_tracker"));

		}

		if ("true".equals(_enableMobileInMobiAdvertisementTracker)) {
			return InMobiSDKPluginImpl.getSingleton(_context);
		} else {
			return InMobiSDKPluginDoNotingImpl.getSingleton();
		}

	}

	public ISDKPluginLifeCycle getKuADCPAAdvertisementTracker()
	{
		if (_enableMobileKuADCPAAdvertisementTracker == null) {
			_enableMobileKuADCPAAdvertisementTracker = _context
					.getString(RHelper.getStringResIDByName(_context,
									"com_7725_enable_mobile_kuadcpa_advertisement_tracker"));
		}

		if ("true".equals(_enableMobileKuADCPAAdvertisementTracker)) {
			return KuADCPASDKPluginImpl.getSingleton(_context);
		} else {
			return KuADCPASDKPluginDoNotingImpl.getSingleton();
		}

	}

	public ISDKPluginLifeCycle getAdvertiserAAdvertisementTracker()
	{
		if (_enableMobileAdvertiserAAdvertisementTracker == null) {
			_enableMobileAdvertiserAAdvertisementTracker = _context
					.getString(RHelper.getStringResIDByName(_context,
							"com_7725_enable_mobile_advertiser_advertisement_tracker"));
		}

		if ("true".equals(_enableMobileAdvertiserAAdvertisementTracker)) {
			// The advertiser flag selects the Mobvista plugin, so the resource key and the class
			// it chooses are named differently.
			return MobvistaSDKPluginImpl.getSingleton(_context);
		} else {
			return MobvistaSDKPluginDoNotingImpl.getSingleton();
		}

	}
}
