/*
 * getAPISystemTime chains the other helpers: it reads the time URL from the asset properties,
 * fetches it with HttpUtils.get, turns the body into text with read and parses its "time" field.
 * encode is also used by HttpUtils.post for form bodies, and readToByte also serves ImageLoader.
 */
package com.solvemex.gamesdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class WebUtil {

	/** The server settings in assets/p7725sdk.properties (empty when unreadable). */
	public Properties getProperties(Context context) {
		Properties prop = new Properties();
		try {
			// A missing or unreadable asset throws an IOException, which is printed and leaves
			// prop empty, so every getProperty then returns null.
			InputStream in = context.getAssets().open("p7725sdk.properties");
			prop.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prop;
	}

	public String connectUrl(String url, HashMap<String, Object> params) {
		String query = encode(params);
		// Joins with "&" when the URL already has a query; for example, "a?x=1" with {y=2} gives
		// "a?x=1&y=2". Null or empty params return the URL unchanged.
		return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
	}

	/** URL-encoded (UTF-8) k=v pairs joined by "&". */
	static String encode(HashMap<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				// Pairs follow HashMap order, so their order can differ between calls. Values go
				// through String.valueOf, so a null value is sent as "null", and URLEncoder turns
				// spaces into "+".
				for (Map.Entry<String, Object> e : params.entrySet()) {
					if (sb.length() > 0) sb.append('&');
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return sb.toString();
	}

	/** Server time in seconds, 0 on failure. */
	public static long getAPISystemTime(Context context) {
		try {
			String url = new WebUtil().getProperties(context).getProperty("api_time_url");
			// A null URL, a failed GET that yields null text, malformed JSON or a missing "time"
			// field all throw here and return 0.
			return new JSONObject(read(HttpUtils.get(context, "", url, null))).getLong("time");
		} catch (Exception e) {
			return 0;
		}
	}

	/** The stream as UTF-8 text (closed afterwards); null for null or a failed read. */
	public static String read(InputStream in) {
		byte[] data = readToByte(in);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static byte[] readToByte(InputStream in) {
		if (in == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// On a read error the partial data is dropped and null is returned.
			return null;
		}
	}
}
