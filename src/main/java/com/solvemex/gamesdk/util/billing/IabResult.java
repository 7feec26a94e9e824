/*
 * Wraps a billing response code and its message. A code of zero is success and every other value,
 * negative ones included, is failure; isFailure is just the negation of isSuccess.
 */
package com.solvemex.gamesdk.util.billing;

/**
 * 内购操作结果：响应码（0 为成功）及说明
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
