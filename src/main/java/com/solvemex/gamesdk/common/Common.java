package com.solvemex.gamesdk.common;

public class Common {
	/** Reference screen size (landscape); screens swap them in portrait. */
	public static float W = 1280, H = 720;
}
