/*
 * Keeps one floating button above other windows, plus the popup menu it opens, all in static state
 * shared across calls. init reads the "visible_float" config; when it is 1 and no button is
 * attached yet, it sizes the button and the popup from the display metrics scaled against Common.W
 * and Common.H. It then adds the button through the window manager and builds the popup. Tapping
 * the button calls showPopup, which opens the menu on the side facing the screen centre, and each
 * menu item starts FloatMenuMainActivity with its own index. onPause and onResume only toggle
 * visibility; onDestroy detaches the button and clears the guard so that init can add it again.
 */
package com.solvemex.gamesdk.floats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.solvemex.gamesdk.common.Common;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;

public class FloatManager {
	/**
	 * GONE is a string because it replaces the raw config text before parsing, while VISIBLE is
	 * compared with the parsed int.
	 */
	public static final String		GONE				= "0";
	public static final int			VISIBLE				= 1;

	static Context					context				= null;

	static DisplayMetrics			dm;

	/**
	 * Counts attached buttons; init adds one only while this is 0, and onDestroy resets it.
	 */
	static int						mLimit				= 0;
	private static PopupWindow		popup				= null;

	static LinearLayout				ll_root				= null;
	static TextView					tv_gamelist_left	= null;
	static TextView					tv_strategy_left	= null;
	static TextView					tv_fans_left		= null;
	static TextView					tv_personal_left	= null;
	/**
	 * Taken from the activity's display in init; showPopup compares the tap x with half of
	 * screenWidth.
	 */
	static public int				screenWidth;
	static public int				screenHeight;

	static WindowManager			windowManager		= null;
	static LayoutParams				windowManagerParams	= null;
	static FloatView				floatView			= null;											// 小悬浮窗来显示的动画

	/**
	 * 初始化数据
	 * 
	 * @param activity
	 *            上下文值
	 * @param init_y
	 *            显示坐标位置 y，小于0时使用默认位置
	 */
	public static void init(Context activity, int init_y) {
		try {
			// Stored statically because the popup listeners and showPopup later resolve resources
			// and start activities through it.
			context = activity;
			UserManager userManager = new UserManager(context, null);
			String visible_float = userManager.getConfByKey("visible_float");
			// An empty or "null" value counts as hidden; any other non-numeric text makes
			// Integer.valueOf throw, and the catch below swallows it.
			if ("".equals(visible_float) || "null".equals(visible_float)) {
				visible_float = GONE;
			}
			int visible = Integer.valueOf(visible_float);
			// Because of the mLimit guard, repeated calls do nothing until onDestroy has run.
			if (visible == VISIBLE && mLimit == 0) {
				dm = activity.getResources().getDisplayMetrics();
				/** 当屏幕旋转之后 重新设置H和W的值 */
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Keeps the pair matched to the orientation: in portrait W must be 720, in
					// landscape 1280, or the two values are swapped; for example, W=1280 and H=720
					// in portrait become W=720 and H=1280.
					if (Common.W != 720) {
						float temp = Common.W;
						Common.W = Common.H;
						Common.H = temp;
					}
				} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (Common.W != 1280) {
						float temp = Common.W;
						Common.W = Common.H;
						Common.H = temp;
					}
				}
				screenWidth = ((Activity) activity).getWindowManager().getDefaultDisplay().getWidth();
				screenHeight = ((Activity) activity).getWindowManager().getDefaultDisplay().getHeight();
				System.out.println("screenHeight = " + screenHeight);
				System.out.println("screenWidth = " + screenWidth);
				// The button is added through the application context's window manager rather than
				// the activity's.
				windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				windowManagerParams = new LayoutParams();
				/** 小悬浮窗来显示的动画 */
				floatView = new FloatView(activity, null, windowManager, windowManagerParams);

				/** 点击悬浮窗时弹出菜单 */
				floatView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						showPopup(v, location[0], location[1]);
					}
				});

				/** 系统窗口属性设定 */
				windowManagerParams.type = LayoutParams.TYPE_SYSTEM_ALERT; // 显示的类型设置为TYPE_SYSTEM_ALERT，这样可以显示在全部的界面上面
				windowManagerParams.format = PixelFormat.RGBA_8888;
				// Touches outside the button go to the windows below it, and the button never
				// takes key focus.
				windowManagerParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
				windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
				windowManagerParams.x = 0;
				/** 未指定位置时放在屏幕左侧四分之一高度处 */
				if (init_y < 0) {
					// With no y given, the button sits a quarter of the way down; for example, a
					// heightPixels of 1000 gives y=250.
					init_y = dm.heightPixels * 1 / 4;
				}
				windowManagerParams.y = init_y;

				// Sizes scale with the display against the Common pair; for example, H=720 with
				// heightPixels=1000 gives win_h=(int)102.8=102, and W=1280 with widthPixels=1700
				// gives win_w=(int)90.3=90.
				float h_scale 	= 74f / Common.H;
				float w_scale 	= 68f / Common.W;

				int win_h = (int) (dm.heightPixels * h_scale);
				int win_w = (int) (dm.widthPixels * w_scale);
				System.out.println("win_h = " + win_h);
				System.out.println("win_w = " + win_w);
				/** 设置悬浮窗口长宽数据 */
				windowManagerParams.height = win_h;
				windowManagerParams.width = win_w;

				/** 显示myFloatView图像 */
				windowManager.addView(floatView, windowManagerParams);
				// The counter is raised only after addView returns, so a throw from addView leaves
				// it at 0.
				mLimit++;

				// The popup uses the same scaling with 86 and 542 as base sizes, so it keeps its
				// proportions to the button.
				float popup_h_scale = 86f / Common.H;
				float popup_w_scale = 542f / Common.W;

				int h = (int) (dm.heightPixels * popup_h_scale);
				int w = (int) (dm.widthPixels * popup_w_scale);
				System.out.println("h = " + h);
				System.out.println("w = " + w);

				initPopup(context, floatView, w, h);
			}
		} catch (Exception e) {
			// Any failure is printed and dropped, and init returns normally to its caller.
			e.printStackTrace();
			System.out.println("FloatManager未知错误！！！");
		}
	}

	public static void onPause() {
		if (floatView != null) {
			// Hides the button but leaves it attached; only onDestroy removes it from the window
			// manager.
			floatView.setVisibility(View.GONE);
		}
	}

	public static void onResume() {
		if (floatView != null) {
			floatView.setVisibility(View.VISIBLE);
		}
	}

	public static void onDestroy() {
		if (windowManager != null && floatView != null) {
			// Closes an open popup, removes the view and clears every handle and the counter, so
			// the next init rebuilds everything.
			if (popup != null) popup.dismiss();
			windowManager.removeView(floatView);
			windowManager = null;
			windowManagerParams = null;
			floatView = null;
			mLimit = 0;
			context = null;
			popup = null;
			ll_root = null;
			tv_gamelist_left = tv_strategy_left = tv_fans_left = tv_personal_left = null;
		}
	}

	public static void setFcousable(boolean focusable) {
		// Forwards to the button that init created.
		floatView.setFocusable(focusable);
	}

	public static void initPopup(final Context context, View root, int w, int h) {
		// Inflated with no parent; only ll_root from it is used as the popup content.
		View view = LayoutInflater.from(context).inflate(
			RHelper.getLayoutResIDByName(context, "p7725_sdk_layout_float_menu"), null);

		ll_root = (LinearLayout) view.findViewById(RHelper.getIdResIDByName(context, "ll_root"));
		tv_gamelist_left = (TextView) view.findViewById(RHelper.getIdResIDByName(context, "tv_gamelist_left"));
		tv_strategy_left = (TextView) view.findViewById(RHelper.getIdResIDByName(context, "tv_strategy_left"));
		tv_fans_left = (TextView) view.findViewById(RHelper.getIdResIDByName(context, "tv_fans_left"));
		tv_personal_left = (TextView) view.findViewById(RHelper.getIdResIDByName(context, "tv_personal_left"));
		
		/** 设置监听事件 */
		tv_gamelist_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent(context, FloatMenuMainActivity.class);
				intent.putExtra("index", 0);
				context.startActivity(intent);
			}
		});
		tv_strategy_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent(context, FloatMenuMainActivity.class);
				intent.putExtra("index", 1);
				context.startActivity(intent);
			}
		});
		tv_fans_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent(context, FloatMenuMainActivity.class);
				intent.putExtra("index", 2);
				context.startActivity(intent);
			}
		});
		tv_personal_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent(context, FloatMenuMainActivity.class);
				intent.putExtra("index", 3);
				context.startActivity(intent);
			}
		});

		// The popup's size is the w and h that init computed.
		popup = new PopupWindow(ll_root, w, h);
		/** 设置它的背景才能响应点击事件 */
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		// Being focusable and outside-touchable, a tap outside closes the popup, which fires the
		// dismiss listener set in showPopup.
		popup.setFocusable(true);
	}

	public static void showPopup(View root, int x, int y) {
		// All four paddings scale by the display height; for example, H=720 with heightPixels=1000
		// gives paddingL=(int)59.7=59.
		float padding_scale_l = 43f / Common.H;
		float padding_scale_t = 9f / Common.H;
		float padding_scale_r = 27f / Common.H;
		float padding_scale_b = 12f / Common.H;

		int paddingL 	= (int) (dm.heightPixels * padding_scale_l);
		int paddingT 	= (int) (dm.heightPixels * padding_scale_t);
		int paddingR 	= (int) (dm.heightPixels * padding_scale_r);
		int paddingB 	= (int) (dm.heightPixels * padding_scale_b);

		// Half the height difference, so the popup is vertically centred on the button; for
		// example, a 100 px button and an 86 px popup give 7.
		int offsetY = (root.getHeight() - popup.getHeight()) / 2;

		// On the left half, the popup opens to the right of the button; on the right half, it is
		// shifted left by its own width, with the background and left and right paddings mirrored.
		if (x < screenWidth / 2) {
			popup.showAtLocation(root, Gravity.NO_GRAVITY, root.getWidth(), offsetY);
			root.setBackgroundResource(RHelper.getDrawableResIDByName(context,
				"p7725_sdk_tools_bar_button_drag"));
			ll_root.setBackgroundResource(RHelper.getDrawableResIDByName(context,
				"p7725_sdk_tool_bar"));
			ll_root.setPadding(paddingL, paddingT, paddingR, paddingB);
		} else {
			popup.showAtLocation(root, Gravity.NO_GRAVITY, -popup.getWidth(), offsetY);
			root.setBackgroundResource(RHelper.getDrawableResIDByName(context,
				"p7725_sdk_tools_bar_button_drag"));
			ll_root.setBackgroundResource(RHelper.getDrawableResIDByName(context,
				"p7725_sdk_tool_bar_left"));
			ll_root.setPadding(paddingR, paddingT, paddingL, paddingB);
		}
		// Applies the padding and background changes to the popup now showing.
		popup.update();

		/** 隐藏窗口，恢复状态 */
		popup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores the idle button background and resets FloatView's count and isExpand,
				// which showPopup had set to true.
				floatView.setBackgroundResource(RHelper.getDrawableResIDByName(context,
					"p7725_sdk_tools_bar_button_non"));
				FloatView.count = 0;
				FloatView.isExpand = false;
			}
		});
		FloatView.isExpand = true;
	}
}
