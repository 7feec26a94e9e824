/*
 * Finds the register screen's inputs, title and two buttons by resource name in a root that is
 * already inflated, then sizes both buttons in proportion to the screen.
 */
package com.solvemex.gamesdk.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvemex.gamesdk.common.Common;
import com.solvemex.gamesdk.util.RHelper;

/**
 * The views of an inflated p7725_sdk_layout_register, buttons sized against Common like the
 * login screen's.
 */
public class RegistLayoutModel {

	public EditText et_register_input_username, et_register_input_pass, et_register_input_passok, et_register_input_email;
	public Button btn_register, btn_register_back;
	public TextView tv_register_title;

	public RegistLayoutModel(Activity activity, RelativeLayout root, DisplayMetrics dm) {
		// Ids are resolved by name at run time through RHelper. The constructor itself uses only
		// the two buttons, in the sizing loop; the other views are handed to callers through the
		// public fields.
		et_register_input_username = (EditText) root.findViewById(RHelper.getIdResIDByName(activity, "et_register_input_username"));
		et_register_input_pass = (EditText) root.findViewById(RHelper.getIdResIDByName(activity, "et_register_input_pass"));
		et_register_input_passok = (EditText) root.findViewById(RHelper.getIdResIDByName(activity, "et_register_input_passok"));
		et_register_input_email = (EditText) root.findViewById(RHelper.getIdResIDByName(activity, "et_register_input_email"));
		btn_register = (Button) root.findViewById(RHelper.getIdResIDByName(activity, "btn_register"));
		btn_register_back = (Button) root.findViewById(RHelper.getIdResIDByName(activity, "btn_register_back"));
		tv_register_title = (TextView) root.findViewById(RHelper.getIdResIDByName(activity, "tv_register_title"));
		for (Button b : new Button[] { btn_register, btn_register_back }) {
			// Each button takes 108/Common.H of the screen height and 419/Common.W of its width,
			// computed in float and then truncated. For example, with Common.H at 1080 on a screen
			// 2160 px tall, the height is 2160*108/1080 = 216 px.
			b.getLayoutParams().height = (int) (dm.heightPixels * 108f / Common.H);
			b.getLayoutParams().width = (int) (dm.widthPixels * 419f / Common.W);
		}
	}
}
