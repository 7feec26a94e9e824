/*
 * Builds and sends the SDK's account requests and keeps account data in shared preferences. Every
 * request goes through request. That method starts from addCommon (game, package name, device id
 * and Unix seconds), lays the call's own parameters over it, adds a sign over the whole map and
 * POSTs to the URL stored under a key in the SDK properties. post then parses the answer, with
 * null meaning no answer or invalid JSON. Local data lives in p7725sdk_user, except the runtime
 * configuration, which goes to cof.
 */
package com.solvemex.gamesdk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solvemex.gamesdk.UserDeclare;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.util.HttpUtils;
import com.solvemex.gamesdk.util.PhoneIdUtils;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.SignUtils;
import com.solvemex.gamesdk.util.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关请求（登录、快速登录、绑定、改密、充值记录、运行配置）及本地用户数据
 */
public class UserManager {

	/**
	 * Preference file used only for the runtime configuration.
	 */
	private static final String SP_COF = "cof";

	/** 最近一次登录结果 */
	public static User currentP7725User;

	private Context context;

	/** handler: callers pass one, the calls here answer by return value */
	public UserManager(Context context, Handler handler) {
		this.context = context;
	}

	public JSONObject login(String username, String password) {
		return post("login_url", params("username", username, "password", password));
	}

	public JSONObject quickLogin() {
		// Sends only the common parameters that request adds.
		return post("quick_login_url", params());
	}

	/** The last three are not sent: every caller passes null. */
	public JSONObject openLogin(String openuid, String openidinfo, String unused1, String unused2, String unused3) {
		return post("open_login_url", params("openuid", openuid, "openidinfo", openidinfo));
	}

	/** 快速登录账号绑定 */
	public JSONObject bindingQuickLoginData(String username, String password, String email, String oldUsername) {
		return bindingAccount(username, password, email, oldUsername);
	}

	public JSONObject bindingAccount(String username, String password, String email, String oldUsername) {
		HashMap<String, Object> p = params("username", username, "password", password, "email", email,
				"old_username", oldUsername);
		// Taken from the stored current user; it is null when nobody is logged in, because
		// getUserParams then returns an empty map.
		p.put("accesstoken", getUserParams().get("accesstoken"));
		return post("binding_url", p);
	}

	public JSONObject changePassword(String username, String password, String passwordNew) {
		return post("change_password_url", params("username", username, "password", password, "password_new", passwordNew));
	}

	/** 充值记录; null on failure */
	public ArrayList<HashMap<String, Object>> getDepositsRecord() {
		HashMap<String, Object> p = getUserParams();
		p.remove("timestamp");
		JSONObject json = post("deposits_record_url", p);
		// Also returns null when the server answers with a code other than 1.
		if (json == null || json.optInt("code") != 1)
			return null;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		JSONArray records = json.optJSONArray("records");
		// A missing records array gives an empty list rather than null.
		for (int i = 0; records != null && i < records.length(); i++) {
			JSONObject r = records.optJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Each record's keys get a deposit_record_ prefix, so gold becomes
			// deposit_record_gold; missing keys give empty strings.
			for (String k : new String[] { "game", "way", "gold", "money", "time" })
				map.put("deposit_record_" + k, r.optString(k));
			list.add(map);
		}
		return list;
	}

	/** 运行配置 JSON, null on failure */
	public String getSdkRuntimeConf() {
		return request("runtime_conf_url", params());
	}

	/**
	 * Only image and visible_float are kept and other keys are dropped; bad JSON or null leaves
	 * the stored values as they were.
	 */
	public void parseCof(String result) {
		if (result == null)
			return;
		try {
			JSONObject json = new JSONObject(result);
			context.getSharedPreferences(SP_COF, 0).edit()
					.putString("image", json.optString("image"))
					.putString("visible_float", json.optString("visible_float")).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getConfByKey(String key) {
		// Returns "" for a key that was never stored.
		return context.getSharedPreferences(SP_COF, 0).getString(key, "");
	}

	/**
	 * optString turns each missing key into an empty string and optInt turns a missing code into
	 * 0, so any non-null JSON yields a User.
	 */
	public User parseJSON(JSONObject json) {
		if (json == null)
			return null;
		User user = new User();
		user.setCode(json.optInt("code"));
		user.setMessage(json.optString("message"));
		user.setUid(json.optString("uid"));
		user.setUsername(json.optString("username"));
		user.setPassword(json.optString("password"));
		user.setAccesstoken(json.optString("accesstoken"));
		user.setTimestamp(json.optString("timestamp"));
		user.setChannel(json.optString("channel"));
		user.setBind_username(json.optString("bind_username"));
		return user;
	}

	public User parseJSON(String json) {
		// The empty default that UserDeclare reads when nothing is saved gives null, and so does
		// malformed JSON.
		if (json == null || "".equals(json))
			return null;
		try {
			return parseJSON(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/** 快速登录数据: user_json ("" when none), is_binding */
	public HashMap<String, Object> getQuickLoginData() {
		SharedPreferences sp = context.getSharedPreferences(OtherManager.SP_NAME, 0);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("user_json", sp.getString("quick_user_json", ""));
		map.put("is_binding", sp.getBoolean("quick_is_binding", false));
		return map;
	}

	/** json null keeps the stored one */
	public void saveQuickLoginData(String json, boolean binding) {
		SharedPreferences.Editor e = context.getSharedPreferences(OtherManager.SP_NAME, 0).edit();
		if (json != null)
			e.putString("quick_user_json", json);
		// The binding flag is written even when json is null.
		e.putBoolean("quick_is_binding", binding).commit();
	}

	/** 账号数据存入xml */
	public void saveDataToXML(JSONObject json, String username) {
		// Stored under "account_" plus the username, for example account_tom; saving the same name
		// again overwrites the earlier entry.
		context.getSharedPreferences(OtherManager.SP_NAME, 0).edit().putString("account_" + username, json.toString()).commit();
	}

	public static String getCurrentName(Context context) {
		return context.getSharedPreferences(OtherManager.SP_NAME, 0).getString("current_name", "");
	}

	/** username, timestamp, accesstoken of the current user (none when nobody is logged in) */
	public HashMap<String, Object> getUserParams() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		User user = UserDeclare.getUser(context);
		if (user != null) {
			// the login screen blanks the username on the user it hands on: the remembered name stands in
			String name = user.getUsername();
			map.put("username", name == null || "".equals(name) ? getCurrentName(context) : name);
			map.put("timestamp", user.getTimestamp());
			map.put("accesstoken", user.getAccesstoken());
		}
		return map;
	}

	/** 公共参数 */
	public static HashMap<String, Object> addCommon(Context context) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("game", context.getString(RHelper.getStringResIDByName(context, "com_7725_sdkProtocolGame")));
		map.put("package_name", context.getPackageName());
		map.put("device_id", PhoneIdUtils.getDeviceId(context));
		// Unix time in seconds; for example, 1700000000123 ms becomes 1700000000.
		map.put("time", System.currentTimeMillis() / 1000);
		return map;
	}

	/** Signed POST to the URL under key; the answer as JSON, null on failure. */
	JSONObject post(String key, HashMap<String, Object> params) {
		String body = request(key, params);
		try {
			// Any body that is not JSON, such as an HTML error page, becomes null just like a
			// missing answer.
			return body == null ? null : new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}

	private String request(String key, HashMap<String, Object> params) {
		HashMap<String, Object> p = addCommon(context);
		// The call's parameters override common ones that have the same name.
		p.putAll(params);
		// The sign has to be added last because it covers every other entry.
		p.put("sign", SignUtils.getSign(context, p));
		return HttpUtils.post(context, new WebUtil().getProperties(context).getProperty(key), p);
	}

	private static HashMap<String, Object> params(String... kv) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Arguments must come in key and value pairs; an odd count makes kv[i + 1] run past the
		// end of the array.
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}
}
