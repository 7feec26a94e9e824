/*
 * Computes a request signature from a parameter map plus a token read from the app's string
 * resources.
 */
package com.solvemex.gamesdk.util;

import android.content.Context;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SignUtils {

	/** MD5 (lowercase hex) of the params sorted by key as k=v joined by "&", then the token. */
	public static String getSign(Context context, HashMap<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts the keys, so the result does not depend on HashMap order. For example,
		// {b=2, a=1} gives "a=1&b=2", and the token follows with no separator; values are not
		// URL-encoded.
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(e.getKey()).append('=').append(String.valueOf(e.getValue()));
		}
		sb.append(context.getString(RHelper.getStringResIDByName(context, "com_7725_sdkProtocolToken")));
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
				// %02x keeps each byte's leading zero, so the 16-byte MD5 digest always gives 32
				// characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
