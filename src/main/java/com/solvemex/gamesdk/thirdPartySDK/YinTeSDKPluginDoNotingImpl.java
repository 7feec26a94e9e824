/*
 * No-op payment tracker and lifecycle plugin that the container returns when payment tracking is
 * disabled; every method ignores its arguments, so callers can call it without checks. One
 * instance is created lazily and shared, and unlike the working plugin its getSingleton takes no
 * Context.
 */
package com.solvemex.gamesdk.thirdPartySDK;

public class YinTeSDKPluginDoNotingImpl implements IMobilePaymentTracker, ISDKPluginLifeCycle {

    private static YinTeSDKPluginDoNotingImpl _yinTeSDKPluginImplSingleton;

    public static YinTeSDKPluginDoNotingImpl getSingleton() {

        if (_yinTeSDKPluginImplSingleton == null) {
            _yinTeSDKPluginImplSingleton = new YinTeSDKPluginDoNotingImpl();
        }

        return _yinTeSDKPluginImplSingleton;
    }

    @Override
    public void paymentTrackPurchases(Double price, String consumableItemCategory,
                                      String consumableItemID) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

}
