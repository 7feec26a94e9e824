/*
 * The floating button FloatManager adds to the window manager: dragging past the touch slop moves
 * it, a tap without a drag clicks it.
 */
package com.solvemex.gamesdk.floats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solvemex.gamesdk.util.RHelper;

public class FloatView extends ImageView {
	/** Taps since the menu last closed; FloatManager resets it with isExpand. */
	public static int count;
	/** True while the menu is open. */
	public static boolean isExpand;

	private final WindowManager mWindowManager;
	private final WindowManager.LayoutParams mParams;
	private final int mSlop;
	private float mDownX, mDownY;
	private int mStartX, mStartY;
	private boolean mDragged;

	public FloatView(Context context, AttributeSet attrs, WindowManager windowManager, WindowManager.LayoutParams params) {
		super(context, attrs);
		mWindowManager = windowManager;
		mParams = params;
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setBackgroundResource(RHelper.getDrawableResIDByName(context, "p7725_sdk_tools_bar_button_non"));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getRawX() - mDownX;
		float dy = event.getRawY() - mDownY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mStartX = mParams.x;
			mStartY = mParams.y;
			mDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragged || Math.abs(dx) > mSlop || Math.abs(dy) > mSlop) {
				mDragged = true;
				mParams.x = mStartX + (int) dx;
				mParams.y = mStartY + (int) dy;
				mWindowManager.updateViewLayout(this, mParams);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragged) {
				count++;
				performClick();
			}
			break;
		}
		return true;
	}
}
