// Stand-in for InMobi's install-referrer receiver: logs the referrer it is handed, sends nothing.
package com.inmobi.commons.analytics.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IMAdTrackerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("IMAdTrackerReceiver", "onReceive(referrer=" + intent.getStringExtra("referrer") + ")");
	}
}
