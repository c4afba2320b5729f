// Stand-in for the Facebook Android SDK 3 (com.facebook.Session). It does no real sign-in: a session
// opens with a token it is given, or with the token that the system property "facebook.accessToken"
// gives. State changes reach the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	/**
	 * Callbacks of UiLifecycleHelpers: they hear every state change of the active session.
	 */
	private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CLOSED;
	private AccessToken token;

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		Session session = newActiveSession(callback);
		session.open(accessToken, null);
		return session;
	}

	/**
	 * Opens with the token of the system property "facebook.accessToken"; without it the session
	 * ends CLOSED_LOGIN_FAILED.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = newActiveSession(callback);
		String tokenString = System.getProperty("facebook.accessToken");
		if (tokenString != null && tokenString.length() > 0) {
			session.open(AccessToken.createFromExistingAccessToken(tokenString, new Date(Long.MAX_VALUE), new Date(),
					AccessTokenSource.CLIENT_TOKEN, null), null);
		} else {
			session.setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No access token given"));
		}
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return token == null ? null : token.getToken();
	}

	public Date getExpirationDate() {
		return token == null ? null : token.getExpires();
	}

	public void closeAndClearTokenInformation() {
		token = null;
		setState(SessionState.CLOSED, null);
	}

	static synchronized void addActiveSessionCallback(StatusCallback callback) {
		if (callback != null && !activeSessionCallbacks.contains(callback)) {
			activeSessionCallbacks.add(callback);
		}
	}

	static synchronized void removeActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.remove(callback);
	}

	private static synchronized Session newActiveSession(StatusCallback callback) {
		Session session = new Session();
		if (callback != null) {
			session.callbacks.add(callback);
		}
		activeSession = session;
		return session;
	}

	private void open(AccessToken accessToken, Exception exception) {
		token = accessToken;
		setState(SessionState.OPENED, exception);
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		final Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
		synchronized (Session.class) {
			if (activeSession == this) {
				targets.addAll(activeSessionCallbacks);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}
}
