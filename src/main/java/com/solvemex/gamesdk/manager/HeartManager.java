/*
 * Runs a heartbeat for the logged-in user on a single background thread, once at start and then
 * every 60 seconds. Each beat reads the stored network errors and posts them with the user's
 * username and accesstoken to heart_url. Once the server answers code 1, it deletes exactly those
 * rows. One instance per process holds the executor, and its synchronized methods keep start and
 * stop from racing.
 */
package com.solvemex.gamesdk.manager;

import android.content.Context;

import com.solvemex.gamesdk.db.DBManager_NetworkError;
import com.solvemex.gamesdk.entity.NetworkError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 心跳：登录后每分钟把当前用户和记录的网络异常报给服务器
 */
public class HeartManager {

	private static final long PERIOD = 60; // 秒
	private static HeartManager instance;

	private final Context context;
	private ScheduledExecutorService executor;

	private HeartManager(Context context) {
		this.context = context;
	}

	public static synchronized HeartManager getHeartManager(Context context) {
		// Keeps the application context, so the singleton does not hold an Activity alive.
		if (instance == null)
			instance = new HeartManager(context.getApplicationContext());
		return instance;
	}

	/** First beat at once, then every PERIOD; does nothing while running. */
	public synchronized void startHeartbeat() {
		// A second start while running is ignored, so repeated logins do not stack schedules.
		if (executor != null)
			return;
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				beat();
			}
		}, 0, PERIOD, TimeUnit.SECONDS);
	}

	public synchronized void stop() {
		if (executor != null)
			executor.shutdownNow();
		// Cleared so that a later startHeartbeat creates a fresh executor.
		executor = null;
	}

	public synchronized boolean isRunning() {
		return executor != null;
	}

	private void beat() {
		// an exception escaping here would cancel the schedule
		try {
			DBManager_NetworkError db = new DBManager_NetworkError(context);
			try {
				ArrayList<NetworkError> errors = db.queryErrors();
				JSONArray array = new JSONArray();
				if (errors != null)
					for (NetworkError e : errors)
						array.put(new JSONObject().put("nid", e.nid).put("ntime", e.ntime).put("naction", e.naction)
								.put("ncode", e.ncode).put("nstatus", e.nstatus));
				UserManager userManager = new UserManager(context, null);
				HashMap<String, Object> params = userManager.getUserParams();
				// The heartbeat drops the timestamp and sends only username and accesstoken from
				// the user parameters.
				params.remove("timestamp");
				params.put("errors", array.toString());
				JSONObject result = userManager.post("heart_url", params);
				// Deletes by the ids read before posting, so errors logged in between stay stored
				// for the next beat.
				if (result != null && result.optInt("code") == 1 && errors != null)
					for (NetworkError e : errors)
						db.deleteById(e.nid);
			} finally {
				// Closes the database even when the post throws.
				db.closeDB();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
