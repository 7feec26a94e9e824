/*
 * Serializable notice record: title, content, image and time text, plus an int hour.
 */
package com.solvemex.gamesdk.entity;

import java.io.Serializable;

public class Notices implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title, content, image, time;
	public int hour;
}
