// Stand-in for the Facebook Android SDK 3 (com.facebook.model.GraphObject). It does no real sign-in:
// it wraps the JSON object of a Graph answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
