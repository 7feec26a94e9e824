/*
 * Both request methods build their connection through open, so they share its 15-second connect
 * and read timeouts, and both route any exception to fail. A non-200 answer is turned into an
 * IOException that carries the response message, so it takes the same path as a network error.
 */
package com.solvemex.gamesdk.util;

import android.content.Context;

import com.solvemex.gamesdk.db.DBManager_NetworkError;
import com.solvemex.gamesdk.entity.NetworkError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * HTTP requests of the SDK. Every failure is recorded in the network error table (the heartbeat
 * reports it) and answered with null.
 */
public class HttpUtils {

	private static final int TIMEOUT = 15000;

	/** GET url (+ params as query); the body stream, or null on failure. */
	public static InputStream get(Context context, String tag, String url, HashMap<String, Object> params) {
		// The query is appended before the try, so the URL that fail records includes the
		// parameters.
		if (params != null) url = new WebUtil().connectUrl(url, params);
		// Stays -1 when the failure comes before a status is read, such as a timeout or an unknown
		// host, and fail then stores the text "-1".
		int code = -1;
		try {
			HttpURLConnection conn = open(url);
			code = conn.getResponseCode();
			// The body stream is returned still open, so the caller has to read and close it, as
			// WebUtil.readToByte does.
			if (code == HttpURLConnection.HTTP_OK) return conn.getInputStream();
			throw new IOException(conn.getResponseMessage());
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null", so the stored
			// status is never null.
			fail(context, url, code, String.valueOf(e.getMessage()));
		}
		return null;
	}

	/** POST params as a UTF-8 form; the answer body, or null on failure. */
	public static String post(Context context, String url, HashMap<String, Object> params) {
		int code = -1;
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body has to be written and closed before getResponseCode, because that call is
			// what sends the request and waits for the answer.
			OutputStream out = conn.getOutputStream();
			out.write(WebUtil.encode(params).getBytes("UTF-8"));
			out.close();
			code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) return WebUtil.read(conn.getInputStream());
			throw new IOException(conn.getResponseMessage());
		} catch (Exception e) {
			fail(context, url, code, String.valueOf(e.getMessage()));
		}
		return null;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static void fail(Context context, String url, int code, String status) {
		try {
			NetworkError error = new NetworkError();
			// Whole seconds, truncated by integer division; for example, 12345678 ms gives 12345.
			error.ntime = String.valueOf(System.currentTimeMillis() / 1000);
			error.naction = url;
			error.ncode = String.valueOf(code);
			error.nstatus = status;
			DBManager_NetworkError db = new DBManager_NetworkError(context);
			// The finally closes the database even when add throws. The outer catch keeps any
			// logging error away from the request method, which still returns null.
			try {
				db.add(error);
			} finally {
				db.closeDB();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
