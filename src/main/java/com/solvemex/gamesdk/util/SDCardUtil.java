/*
 * Saves account JSON as a UTF-8 file named after the user, with every error caught and printed.
 */
package com.solvemex.gamesdk.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class SDCardUtil {

	/** Keeps the account JSON in external storage, p7725sdk/<username>; failures are ignored. */
	public void saveDataBySDCard(JSONObject json, String username) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "p7725sdk");
			// mkdirs returns false when the folder already exists, and that result goes unchecked;
			// if the folder really is missing, FileOutputStream throws and the catch takes it.
			dir.mkdirs();
			// An existing file for the same username is overwritten from the start, not appended
			// to.
			FileOutputStream out = new FileOutputStream(new File(dir, username));
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
