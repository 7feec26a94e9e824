package com.solvemex.gamesdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solvemex.gamesdk.util.RHelper;

/**
 * A message with one button (layout p7725_sdk_dialog); the button runs the listener, or just
 * dismisses when there is none.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, String msg, String confirm, View.OnClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RHelper.getLayoutResIDByName(context, "p7725_sdk_dialog"));
		((TextView) findViewById(RHelper.getIdResIDByName(context, "tv_mydialog_message"))).setText(msg);
		Button ok = (Button) findViewById(RHelper.getIdResIDByName(context, "btn_mydialog_ok"));
		ok.setText(confirm);
		ok.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
