// Stand-in for the Facebook Android SDK 3 (com.facebook.model.GraphUser). It does no real sign-in: it
// reads the user's id from a Graph answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}
}
