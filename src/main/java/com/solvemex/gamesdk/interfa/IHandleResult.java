/*
 * Callback that receives a result packed into an Android Message.
 */
package com.solvemex.gamesdk.interfa;

import android.os.Message;

public interface IHandleResult {
	void postResult(Message message);
}
