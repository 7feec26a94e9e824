// Stand-in for the Facebook SDK's RequestAsyncTask (sign-in service): builds the "me" user off the main thread and calls back on it; a session that is not open gets no user.
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

import java.util.Map;

import org.json.JSONObject;

public class RequestAsyncTask extends AsyncTask<Void, Void, GraphUser> {

	private final Session session;
	private final Request.GraphUserCallback callback;

	RequestAsyncTask(Session session, Request.GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	@Override
	protected GraphUser doInBackground(Void... params) {
		if (!session.isOpened()) {
			return null;
		}
		return new GraphUser(new JSONObject(Map.of("id", Settings.standInUserId, "name", Settings.standInUserName)));
	}

	/** Not called after cancel(). */
	@Override
	protected void onPostExecute(GraphUser user) {
		callback.onCompleted(user, new Response());
	}
}
