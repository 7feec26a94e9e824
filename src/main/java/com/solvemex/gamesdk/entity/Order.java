/*
 * Holds one deposit order on its way from the parsed deposit string to the server submission. Its
 * public fields are set by name through reflection, so renaming one silently stops it from being
 * filled. The private fields are set through setters, and toString serialises every field through
 * reflection.
 */
package com.solvemex.gamesdk.entity;

import android.content.Context;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * A deposit order. The public fields are the keys of the store page's deposit string (BillingManager
 * fills them by key); the rest comes from Google Play's purchase.
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	public String oid, game, server, role, roleid, username, amount, currency, gold, way, item, info,
			timestamp, package_name, channel, uid, note, sku;

	private String agentMoney, itemType, description, agentOrder, signedData, signature;
	private long payTime;

	/**
	 * The context argument is ignored.
	 */
	public Order(Context context) {
	}

	public String getOid() {
		return oid;
	}

	public String getUsername() {
		return username;
	}

	public String getSku() {
		return sku;
	}

	public String getAmount() {
		return amount;
	}

	public String getGold() {
		return gold;
	}

	public String getAgentOrder() {
		return agentOrder;
	}

	public String getAgentMoney() {
		return agentMoney;
	}

	public String getSignedData() {
		return signedData;
	}

	public String getSignature() {
		return signature;
	}

	public long getPayTime() {
		return payTime;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setAgentMoney(String agentMoney) {
		this.agentMoney = agentMoney;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAgentOrder(String agentOrder) {
		this.agentOrder = agentOrder;
	}

	public void setPayTime(long payTime) {
		this.payTime = payTime;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/** Every field as a JSON object (null as JSON null). */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// getDeclaredFields also returns the private fields, and reading them works without
			// setAccessible because the caller is Order itself.
			for (Field f : Order.class.getDeclaredFields()) {
				// Skips serialVersionUID so that only per-order state appears in the JSON.
				if (Modifier.isStatic(f.getModifiers())) continue;
				Object v = f.get(this);
				// payTime is boxed to a Long and written as a JSON number; a field that was never
				// set is written as JSON null.
				json.put(f.getName(), v == null ? JSONObject.NULL : v);
			}
		} catch (Exception e) {
			// A failure partway through still returns the keys gathered before it.
			e.printStackTrace();
		}
		return json.toString();
	}
}
