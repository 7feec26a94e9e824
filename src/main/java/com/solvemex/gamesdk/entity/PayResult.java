package com.solvemex.gamesdk.entity;

import java.io.Serializable;

/** The server's answer to a submitted or cancelled order. */
public class PayResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public int code;
	public String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "PayResult{code=" + code + ", message=" + message + "}";
	}
}
