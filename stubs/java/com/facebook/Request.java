// Stand-in for the Facebook Android SDK 3 (com.facebook.Request). It does no real sign-in: a request is
// a GET over HTTPS to graph.facebook.com (which a hosts setting points at the replacement server), with
// the session's token. Asynchronous callbacks run on the UI thread; executeAndWait calls the callback on
// the calling thread before it returns.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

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
		executeBatchAsync(this);
	}

	/**
	 * Sends the requests one after another on a background thread.
	 */
	public static void executeBatchAsync(final Request... requests) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (final Request request : requests) {
					final Response response = request.send();
					main.post(new Runnable() {
						@Override
						public void run() {
							request.complete(response);
						}
					});
				}
			}
		}).start();
	}

	public static Response executeAndWait(Request request) {
		Response response = request.send();
		request.complete(response);
		return response;
	}

	private void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	/**
	 * The Graph answer, or a response with the error (no open session, an error status, no answer).
	 */
	private Response send() {
		try {
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Session is not open");
			}
			StringBuilder url = new StringBuilder("https://graph.facebook.com/").append(graphPath.replaceFirst("^/", ""))
					.append("?access_token=").append(URLEncoder.encode(session.getAccessToken(), "UTF-8"));
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestMethod(httpMethod.name());
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			if (status >= 400) {
				throw new FacebookException(json.getJSONObject("error").getString("message"));
			}
			return new Response(new GraphObject(json), null);
		} catch (FacebookException e) {
			return new Response(null, e);
		} catch (Exception e) {
			return new Response(null, new FacebookException(e.toString()));
		}
	}
}
