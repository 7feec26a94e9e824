/*
 * Offers the new version at url; on yes downloads the APK with a progress dialog into the app's
 * files folder and opens the package installer on it.
 */
package com.solvemex.qile.twzw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solvemex.gamesdk.util.RHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManger {
	private final Activity mActivity;
	private final Context mContext;

	public UpdateManger(Activity activity, Context context) {
		mActivity = activity;
		mContext = context;
	}

	/**
	 * Looks strings up by name through RHelper, so the dialog texts come from the app's string
	 * resources.
	 */
	private String text(String name) {
		return mContext.getString(RHelper.getStringResIDByName(mContext, name));
	}

	/**
	 * Only the positive button starts a download; the negative button just closes the dialog.
	 */
	public void checkUpdateInfo(final String url) {
		new AlertDialog.Builder(mActivity).setTitle(text("updatemanger_dialogTitle1"))
				.setMessage(text("updatemanger_dialogMessage1"))
				.setPositiveButton(text("updatemanger_dialogButton11"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(url);
					}
				})
				.setNegativeButton(text("updatemanger_dialogButton12"), null).show();
	}

	private void download(final String url) {
		final ProgressDialog progress = new ProgressDialog(mActivity);
		progress.setTitle(text("updatemanger_dialogTitle2"));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog stays up until the download thread dismisses it.
		progress.setCancelable(false);
		progress.show();
		// The file name is fixed, so each download overwrites the previous one in the private
		// files folder.
		final File apk = new File(mContext.getFilesDir(), "update.apk");
		// Network I/O runs on this background thread. The result is passed back through
		// runOnUiThread because the dialog, the toast and startActivity are used from the UI
		// thread.
		new Thread() {
			@Override
			public void run() {
				final boolean ok = fetch(url, apk, progress);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (ok) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							// NEW_TASK is added because the intent is started through mContext,
							// which may not be an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						} else {
							Toast.makeText(mActivity, text("updatemanger_dialogMessage3"), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	// Runs on the download thread; the progress shows percent of the announced length
	private static boolean fetch(String url, File apk, ProgressDialog progress) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// getContentLength returns -1 when the server sends no length; the progress bar then
			// stays at 0. Here done*100/length is computed in long; for example 500000*100/2000000
			// gives 25.
			long length = conn.getContentLength(), done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				done += n;
				if (length > 0) {
					progress.setProgress((int) (done * 100 / length));
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			// The installer reads the file from outside the app
			apk.setReadable(true, false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
