/*
 * Stand-in for the Facebook SDK sign-in (com.facebook.Session), not the real SDK: no sign-in
 * service is reached. Opening a session opens it at once with an access token issued here.
 */
package com.facebook;

import android.app.Activity;

import java.util.UUID;

public class Session {
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/**
	 * Opens a new session with a freshly issued token, unique per session, and reports it to the
	 * callback before returning.
	 */
	public static Session openActiveSession(Activity activity,
			boolean allowLoginUI, StatusCallback callback) {
		// The activity and allowLoginUI arguments are ignored, so no login screen ever appears,
		// unlike in the real SDK.
		Session session = new Session();
		session.accessToken = UUID.randomUUID().toString();
		session.state = SessionState.OPENED;
		callback.call(session, session.state, null);
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public interface StatusCallback {
		public void call(Session session, SessionState state,
				Exception exception);
	}
}
