// Stand-in for the Facebook SDK's Session (sign-in service): opening succeeds at once, as if the person approved, with no sign-in screen.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static final String SAVED_STATE = "com.facebook.Session.state";
	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Returns the session saveSession put in the bundle, or null when it holds none. */
	public static Session restoreSession(Context context, Object cache, StatusCallback callback, Bundle bundle) {
		String saved = bundle.getString(SAVED_STATE);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(saved);
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(SAVED_STATE, session.state.name());
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/** Opens at once; the request's callback joins the added ones, and each is called once on the main looper. */
	public void openForRead(OpenRequest request) {
		state = SessionState.OPENED;
		addCallback(request.callback);
		final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, state, null);
				}
			}
		});
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** No sign-in screen is ever started, so no activity result belongs to the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
