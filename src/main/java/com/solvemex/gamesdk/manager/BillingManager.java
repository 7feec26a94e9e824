/*
 * Turns the store page's deposit string into an Order and then reports that order to the server.
 * submit sends a consumed purchase together with its store signature, and billingCancelOrder sends
 * a cancellation. Both add the common parameters, sign the map, POST it to a URL named in the SDK
 * properties and read code and message from the JSON answer.
 */
package com.solvemex.gamesdk.manager;

import android.content.Context;

import com.solvemex.gamesdk.entity.Order;
import com.solvemex.gamesdk.entity.PayResult;
import com.solvemex.gamesdk.util.HttpUtils;
import com.solvemex.gamesdk.util.SignUtils;
import com.solvemex.gamesdk.util.WebUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 储值订单：解析储值页面传来的订单，向平台提交或取消订单
 */
public class BillingManager {

	/** 储值字符串中的键，依次对应 Order 的同名字段 */
	private static final List<String> KEYS = Arrays.asList("oid", "game", "server", "role", "roleid",
			"username", "amount", "currency", "gold", "way", "item", "info", "timestamp",
			"package_name", "channel", "uid", "note", "sku");

	/** str 为 ","连接的 key:value，填入 order，返回拆分后的数组 */
	public String[] saveData(String str, Order order) {
		// A value that contains a comma is cut at it. For example, "oid:A1,amount:6.99,x:1" sets
		// oid and amount and skips x as an unknown key.
		String[] pairs = str.split(",");
		for (String pair : pairs) {
			// A limit of 2 keeps colons inside the value, so "timestamp:12:30" yields the value
			// "12:30".
			String[] kv = pair.split(":", 2);
			// Pairs without a colon, or with keys outside KEYS, are ignored, so only Order's
			// public String fields are ever set.
			if (kv.length == 2 && KEYS.contains(kv[0])) {
				try {
					Order.class.getField(kv[0]).set(order, kv[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Returns every raw piece, including the ones that were ignored.
		return pairs;
	}

	/** 提交已消耗的购买，无应答时返回 null */
	public PayResult submit(Context context, Order order, String note) {
		HashMap<String, Object> params = UserManager.addCommon(context);
		params.put("oid", order.getOid());
		params.put("username", order.getUsername());
		params.put("sku", order.getSku());
		params.put("amount", order.getAmount());
		params.put("gold", order.getGold());
		params.put("agent_order", order.getAgentOrder());
		params.put("agent_money", order.getAgentMoney());
		params.put("signed_data", order.getSignedData());
		params.put("signature", order.getSignature());
		// Sent as a long; it is 0 when setPayTime was never called.
		params.put("pay_time", order.getPayTime());
		params.put("note", note);
		return post(context, "submit_url", params);
	}

	/** 取消订单（用户取消购买） */
	public PayResult billingCancelOrder(Context context, Order order) {
		HashMap<String, Object> params = UserManager.addCommon(context);
		params.put("oid", order.getOid());
		params.put("username", order.getUsername());
		return post(context, "cancel_url", params);
	}

	private PayResult post(Context context, String urlKey, HashMap<String, Object> params) {
		// The sign covers all the other parameters, so nothing may be added to params after this
		// line.
		params.put("sign", SignUtils.getSign(context, params));
		String body = HttpUtils.post(context, new WebUtil().getProperties(context).getProperty(urlKey), params);
		// A null body means there was no answer, and the caller gets null.
		if (body == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(body);
			PayResult result = new PayResult();
			// optInt gives 0 and optString gives "" for missing keys, so an answer without a code
			// reads as code 0.
			result.code = json.optInt("code");
			result.message = json.optString("message");
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
