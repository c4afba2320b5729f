// Stand-in for the Facebook Android SDK 3 (com.facebook.Request). It does no real sign-in and has no
// Graph server behind it yet: a request only holds what it asks for. Executing it sends nothing and
// calls no callback.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		/**
		 * The user is null on error.
		 */
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject graphObject = response.getGraphObject();
				callback.onCompleted(graphObject == null ? null : new GraphUser(graphObject.getInnerJSONObject()), response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
	}

	public static void executeBatchAsync(Request... requests) {
	}

	/**
	 * Returns null: nothing is sent yet.
	 */
	public static Response executeAndWait(Request request) {
		return null;
	}
}
