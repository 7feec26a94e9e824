/*
 * Builds a MyDialog from the message, confirm label and click listener, shows it right away and
 * hands the shown dialog back to the caller.
 */
package com.solvemex.gamesdk.util;

import android.content.Context;
import android.view.View;

import com.solvemex.gamesdk.MyDialog;

public class DialogUtils {

	public static MyDialog showDialog(Context context, String msg, String confirm, View.OnClickListener listener) {
		MyDialog dialog = new MyDialog(context, msg, confirm, listener);
		dialog.show();
		return dialog;
	}
}
