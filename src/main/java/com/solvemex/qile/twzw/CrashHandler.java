/*
 * Writes a crash report (time, version, stack trace) to crash-<time>.log in the app's files folder
 * and, while the game is running, shows the player a message through JniHelper.KOTCrash.
 */
package com.solvemex.qile.twzw;

import android.content.Context;
import android.text.format.DateFormat;

import com.solvemex.gamesdk.util.RHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	// thread is null when the game reports an error itself (KingOfTower.throwException)
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Context context = Cocos2dxActivity.getContext();
		long time = System.currentTimeMillis();
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		writer.println("time: " + DateFormat.format("yyyy-MM-dd HH:mm:ss", time));
		writer.println("versionName: " + KingOfTower.getVersionName());
		writer.println("versionCode: " + KingOfTower.getVersionCode());
		if (thread != null) {
			writer.println("thread: " + thread.getName());
		}
		ex.printStackTrace(writer);
		writer.close();
		try {
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "crash-" + time + ".log"));
			out.write(report.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (KingOfTower.static_td != null) {
			JniHelper.KOTCrash(context.getString(RHelper.getStringResIDByName(context, "crashhandler_text1"))
					+ "\n" + ex.getMessage());
		}
	}
}
