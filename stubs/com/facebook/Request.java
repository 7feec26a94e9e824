// Stand-in for the Facebook SDK's Request (sign-in service): only the "me" request, answered from Settings.standInUserId/standInUserName.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, GraphUserCallback callback) {
		RequestAsyncTask task = new RequestAsyncTask(session, callback);
		task.execute();
		return task;
	}
}
