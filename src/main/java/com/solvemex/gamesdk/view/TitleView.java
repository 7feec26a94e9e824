/*
 * Inflates the shared title layout into this LinearLayout, keeps its title text and previous
 * button, and makes that button finish the activity that hosts the view.
 */
package com.solvemex.gamesdk.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvemex.gamesdk.util.RHelper;

/**
 * Title bar of the SDK screens: a title and a back button (hidden until shown) that finishes the
 * activity.
 */
public class TitleView extends LinearLayout {

	public TextView mNameTextView;
	public Button mPreviousButton;

	public TitleView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated views become children of this view and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(RHelper.getLayoutResIDByName(context, "p7725_sdk_layout_title"), this, true);
		mNameTextView = (TextView) findViewById(RHelper.getIdResIDByName(context, "title_text"));
		mPreviousButton = (Button) findViewById(RHelper.getIdResIDByName(context, "title_previous"));
		// The context is cast to Activity only when the button is clicked. A context that is not
		// an Activity therefore throws ClassCastException at the first click, not at construction.
		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity) context).finish();
			}
		});
	}
}
