/*
 * Reads the SIM operator code and the Android secure ID, answering "" instead of null whenever
 * either is unavailable.
 */
package com.solvemex.gamesdk.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PhoneIdUtils {

	/** The SIM operator's MCC+MNC, "" when there is none. */
	public static String getSIMOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony service gets no manager, and that is handled the same way as
		// a missing operator.
		String op = tm == null ? null : tm.getSimOperator();
		return op == null ? "" : op;
	}

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
