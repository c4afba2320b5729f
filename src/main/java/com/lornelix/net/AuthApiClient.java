/*
 * Sends login, registration, subscription and timestamp requests as form POSTs through the shared
 * client from ApiConfig, and turns each JSON reply into a call on a small handler interface. A
 * successful login stores the returned session id in a static field. The subscription and
 * timestamp requests send that stored id, so they depend on a login having succeeded first. The
 * register and login handlers record whether a JSON callback ran, and use onFinish to report a
 * failure when none did.
 */
package com.lornelix.net;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lornelix.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApiClient {

	/**
	 * Session id from the last successful postLogin that had a handler; null until then.
	 */
	static String sessionID;
	
	/**
	 * Expects a reply like {"user":{"username":"a","_id":"b"}} and calls onSuccess("b", "a"); a
	 * reply missing either field is reported as registration_fail.
	 */
	public static void postRegister(String username, String password,
			final AuthRegisterHandler handler) {

		final String httpUrl = ApiConfig.BASE_URL + ApiConfig.AUTH_REGISTER_URL;

		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);

		ApiConfig.getClientInstance().post(httpUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					protected Object parseResponse(String responseBody)
							throws JSONException {
						return super.parseResponse(responseBody);
					}

					@Override
					public void onSuccess(JSONObject response) {
						String username;
						String userId;

						responseHandled = true;

						try {
							JSONObject user = response.getJSONObject("user");
							username = user.getString("username");
							userId = user.getString("_id");

							if (handler != null) {
								handler.onSuccess(userId, username);
							}

						} catch (JSONException e) {

							if (handler != null) {
								handler.onFailure(R.string.registration_fail);
							}
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {

						// An error body without error.code reports registration_fail.
						responseHandled = true;

						try {
							Integer errorCode = response.getJSONObject("error")
									.getInt("code");

							if (handler != null) {

								// For example {"error":{"code":11000}} reports login_already_used,
								// and any other code reports registration_fail.
								if (errorCode == 11000) {
									// error - username already exists
									handler.onFailure(R.string.login_already_used);
								} else {
									handler.onFailure(R.string.registration_fail);
								}
							}

						} catch (JSONException e1) {
							if (handler != null) {
								handler.onFailure(R.string.registration_fail);
							}
						}

					}

					@Override
					public void onFinish() {
						// Reached when neither JSON callback ran, and reported as a server
						// problem.
						if (!responseHandled) {
							handler.onFailure(R.string.problem_with_server);
						}
					}

					// Set by both JSON callbacks so that onFinish, which runs after them, can tell
					// whether a result was already delivered.
					boolean responseHandled = false;
				});

	}

	public static void postLogin(final String username, String password,
			final AuthLoginHandler handler) {

		final String httpUrl = ApiConfig.BASE_URL + ApiConfig.AUTH_LOGIN_URL;

		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);

		ApiConfig.getClientInstance().post(httpUrl, params,
				new JsonHttpResponseHandler() {

					boolean responseHandled = false;
					// Raw body captured in parseResponse, so that onFinish can hand it to the
					// handler when no JSON callback ran.
					String response;

					@Override
					public void onFinish() {
						if (!responseHandled) {
							if (response == null) {
								// No body was ever parsed, so the handler receives the string
								// "timeout".
								response = "timeout";
							}
							handler.onFailure(response);
						}
					}

					@Override
					public void onSuccess(JSONObject jsonResponse) {
						String username;
						String sessionID;

						responseHandled = true;

						try {
							JSONObject session = jsonResponse
									.getJSONObject("session");
							username = session.getString("user");
							// This local shadows the static field, which is why the assignment
							// below names AuthApiClient.sessionID.
							sessionID = session.getString("_id");

							if (handler != null) {
								// The handler runs before the id is stored, so getSessionID called
								// inside it still returns the previous id.
								handler.onSuccess(sessionID, username);
								AuthApiClient.sessionID = sessionID;
							}
						} catch (JSONException e) {
							if (handler != null) {
								handler.onFailure("");
							}
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						Integer errorCode;

						responseHandled = true;

						try {
							errorCode = response.getJSONObject("error").getInt(
									"code");

							if (handler != null) {
								// The server's numeric code is passed as text, so code 7 becomes
								// "7"; a body without error.code gives an empty string.
								handler.onFailure(Integer.toString(errorCode));
							}
						} catch (JSONException e1) {
							if (handler != null) {
								handler.onFailure("");
							}
						}
					}

					@Override
					protected Object parseResponse(String responseBody)
							throws JSONException {

						response = responseBody;
						return super.parseResponse(responseBody);
					}
				});
	}

	public static String getSessionID() {
		return sessionID;
	}

	public interface AuthRegisterHandler {
		void onSuccess(String userId, String username);

		void onFailure(int stringID);

	}

	public interface AuthLoginHandler {
		void onSuccess(String sessionID, String username);

		void onFailure(String errorCode);
	}

	public static void postRegisterSubscription(String email, String token,
			String sku, final RegisterSubscriptionHandler handler) {
		final String url = ApiConfig.BASE_URL + ApiConfig.AUTH_REGISTER_SUB_URL;
		
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("token", token);
		// Null unless a postLogin succeeded earlier in this process.
		params.put("sessionID", sessionID);
		params.put("sku", sku);
		
		ApiConfig.getClientInstance().post(url, params, new JsonHttpResponseHandler(){

			@Override
			protected Object parseResponse(String responseBody)
					throws JSONException {
				return super.parseResponse(responseBody);
			}

			@Override
			public void onSuccess(JSONObject jsonResponse) {
				final String responseUserObjName = "user";
				final String responseTimestampObjName = "timestamp";
				
				try {
					// Reads the timestamp nested under user, so {"user":{"timestamp":5}} gives
					// onSuccess(5); a missing user or timestamp gives onFailure("response error").
					JSONObject jsonUser = jsonResponse.getJSONObject(responseUserObjName);
					long timestamp = jsonUser.getLong(responseTimestampObjName);
					
					if ( handler != null ){
						handler.onSuccess(timestamp);
					}
				} catch (JSONException e) {
					if ( handler != null ){
						handler.onFailure("response error");
					}
				}
			}

			// Error replies call no handler method here, so the caller gets no callback for them.
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
		});
	}

	public interface RegisterSubscriptionHandler{
		void onSuccess(long timestamp);
		void onFailure(String errorMessage);
	}
	
	/**
	 * Reuses RegisterSubscriptionHandler, but reads the timestamp from the top level of the reply,
	 * as in {"timestamp":5}, not from under user.
	 */
	public static void postGetTimestamp(final RegisterSubscriptionHandler handler) {
		final String url = ApiConfig.BASE_URL + ApiConfig.AUTH_GET_TIMESTAMP;
		
		RequestParams params = new RequestParams();
		params.put("sessionID", sessionID);
		
		ApiConfig.getClientInstance().post(url, params, new JsonHttpResponseHandler(){

			@Override
			protected Object parseResponse(String responseBody)
					throws JSONException {
				return super.parseResponse(responseBody);
			}

			@Override
			public void onSuccess(JSONObject jsonResponse) {
				final String responseTimestampObjName = "timestamp";
				
				try {
					long timestamp = jsonResponse.getLong(responseTimestampObjName);
					
					if ( handler != null ){
						handler.onSuccess(timestamp);
					}
				} catch (JSONException e) {
					if ( handler != null ){
						handler.onFailure("response error");
					}
				}
				
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
		});
		
	}
}
