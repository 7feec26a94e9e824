// Stand-in for the Facebook SDK's GraphUser (sign-in service): a user as the JSON object the service answered.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id");
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
