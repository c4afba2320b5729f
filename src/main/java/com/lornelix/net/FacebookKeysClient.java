/*
 * Makes three form POSTs for Facebook-linked accounts: fetching a key, registering an access
 * token, and checking whether a Facebook user is registered. Each request's anonymous
 * JsonHttpResponseHandler reads one value from the JSON reply and passes it to its own handler
 * interface. Both failure overrides end in the one-argument onFailure, so error replies with a
 * JSON body and other failures give the same fixed message.
 */
package com.lornelix.net;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookKeysClient {

	/**
	 * Expects {"key":{"key":"k"}} and calls onSuccess("k"); a reply without that nesting gives
	 * onFailure("response error").
	 */
	public static void getKey(final String facebookID, String accesToken, final FacebookKeyHandler handler) {

		// Built on BASE_URL, which holds the same value as ApiConfig.FACEBOOK_BASE_URL.
		String httpUrl = ApiConfig.BASE_URL + ApiConfig.FACEBOOK_GET_KEY;

		RequestParams params = new RequestParams();
		params.put("accessToken", accesToken);
		params.put("facebookID", facebookID);

		ApiConfig.getClientInstance().post(httpUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					protected Object parseResponse(String responseBody)
							throws JSONException {
						return super.parseResponse(responseBody);
					}

					@Override
					public void onSuccess(JSONObject response) {
						String key;

						try {
							JSONObject keyResponse = response
									.getJSONObject("key");

							key = keyResponse.getString("key");

							if (handler != null) {
								handler.onSuccess(key);
							}

						} catch (JSONException e) {

							if (handler != null) {
								handler.onFailure("response error");
							}
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						// Sends JSON error bodies down the same path as other failures, so the
						// server's error details are not passed on to the handler.
						onFailure(e);
					}

					// Network errors and bodies that are not JSON come here.
					@Override
					public void onFailure(Throwable e) {
						if (handler != null) {
							handler.onFailure("request failed");
						}
					}

					@Override
					public void onFinish() {
						// Only defers to the library's default; nothing extra happens when the
						// request ends.
						super.onFinish();
					}

				});

	}

	public static void register(String accesToken, final FacebookRegisterHandler handler) {
		String httpUrl = ApiConfig.BASE_URL + ApiConfig.FACEBOOK_REGISTER_URL;

		RequestParams params = new RequestParams();
		params.put("accessToken", accesToken);

		ApiConfig.getClientInstance().post(httpUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					protected Object parseResponse(String responseBody)
							throws JSONException {
						return super.parseResponse(responseBody);
					}

					// Any JSON object reply counts as success, and its contents are not read.
					@Override
					public void onSuccess(JSONObject response) {

						if (handler != null) {
							handler.onSuccess();
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						// Same delegation as in getKey, so an error body also yields "registration
						// failed".
						onFailure(e);
					}

					// Network errors and bodies that are not JSON come here.
					@Override
					public void onFailure(Throwable e) {

						if (handler != null) {
							handler.onFailure("registration failed");
						}

					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}
	
	/**
	 * Expects {"facebookUser":{"isRegistered":true}} and calls onSuccess(true); a missing object
	 * or flag gives onFailure("response error").
	 */
	public static void getUser(final String facebookID, final FacebookUserHandler handler){
		String httpUrl = ApiConfig.BASE_URL + ApiConfig.FACEBOOK_GET_USER;

		RequestParams params = new RequestParams();
		params.put("facebookID", facebookID);

		ApiConfig.getClientInstance().post(httpUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					protected Object parseResponse(String responseBody)
							throws JSONException {
						return super.parseResponse(responseBody);
					}

					@Override
					public void onSuccess(JSONObject response) {

						try {
							JSONObject userResponse = response
									.getJSONObject("facebookUser");

							boolean isRegistered = userResponse.getBoolean("isRegistered");

							if (handler != null) {
								handler.onSuccess(isRegistered);
							}

						} catch (JSONException e) {

							if (handler != null) {
								handler.onFailure("response error");
							}
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						onFailure(e);
					}

					// Network errors and bodies that are not JSON come here.
					@Override
					public void onFailure(Throwable e) {
						if (handler != null) {
							handler.onFailure("request failed");
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}
	
	/**
	 * Callers may pass null for any of these handlers, because every call site in this class
	 * checks for null before using the handler.
	 */
	public interface FacebookKeyHandler {
		void onSuccess(String key);
		void onFailure(String errorMessage);
	}
	
	public interface FacebookRegisterHandler{
		void onSuccess();
		void onFailure(String errorMessage);
	}
	
	public interface FacebookUserHandler{
		void onSuccess(boolean isRegistered);
		void onFailure(String errorMessage);
	}
}
