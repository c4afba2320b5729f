// Stand-in for the Facebook Android SDK 3 (com.facebook.Response). It does no real sign-in: it holds
// the Graph object of an answer, or the error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookException error;

	public Response(GraphObject graphObject, FacebookException error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	/**
	 * Null on error.
	 */
	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookException getError() {
		return error;
	}
}
