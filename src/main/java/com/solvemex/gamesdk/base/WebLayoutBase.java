/*
 * Builds a web page screen entirely in code, with no layout XML. The vertical root holds a hidden
 * seek bar, then a black header with a back button and a title, then a centre area where a loading
 * panel sits over a WebView. onCreate calls initView, which builds this tree, sets it as the
 * content view and then configures the WebView. The inner WebViewClient shows the loading panel
 * when a page starts and hides it when the page finishes. On a load error it swaps in a bundled
 * error page, and the back key rewinds the WebView history.
 */
package com.solvemex.gamesdk.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvemex.gamesdk.util.RHelper;

/**
 * 显示网页视图
 */
public class WebLayoutBase extends Activity {

	/**
	 * Set at construction to the activity itself, so every view here is built with the activity as
	 * its context.
	 */
	public Context       	   context = this;
	public LinearLayout  	   ll_root;
	public LinearLayout        headLinearLayout;
	/**
	 * Loading panel (spinner plus text) laid over the WebView; MyWebViewClient toggles it between
	 * VISIBLE and GONE on each page load.
	 */
	public LinearLayout        linearLayout;
	public Button              backButton;
	public RelativeLayout      centreRelativeLayout;
	public WebView             webView;
	/**
	 * Seek bar at the top of the root, created hidden; as a MySeerBar it ignores touch input.
	 */
	public MySeerBar           bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {

		ll_root = new LinearLayout(context);
		ll_root.setOrientation(LinearLayout.VERTICAL);
		ll_root.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		bar = new MySeerBar(context);
		bar.setVisibility(View.GONE);
		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		barParams.topMargin = 1;
		ll_root.addView(bar, barParams);

		headLinearLayout = new LinearLayout(context);
		headLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		headLinearLayout.setBackgroundColor(Color.BLACK);
		headLinearLayout.setVisibility(View.VISIBLE);
		headLinearLayout.setPadding(5, 5, 7, 5);
		LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		backButton = new Button(context);
		// Colour 0 is fully transparent, so only the button's text shows against the black header.
		backButton.setBackgroundColor(0);
		// The text comes from a string resource looked up by name through RHelper rather than from
		// a compiled R constant.
		backButton.setText(context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_back")));
		backButton.setTextColor(Color.parseColor("#FFCF59"));
		backButton.getPaint().setFakeBoldText(true);
		backButton.setTextSize(14);
		// A fixed id lets findViewById(1008) locate this button from elsewhere.
		backButton.setId(1008);
		LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		backButtonParams.gravity = Gravity.CENTER;
		headLinearLayout.addView(backButton, backButtonParams);

		TextView titleTextView = new TextView(context);
		titleTextView.setText(context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_store")));
		titleTextView.setTextColor(Color.parseColor("#5E3D20"));
		titleTextView.setTextSize(18);
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.getPaint().setFakeBoldText(true);
		// Width 0 with weight 1 makes the title take all header space left after the back button,
		// so it centres in the remaining width.
		LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleTextParams.weight = 1;
		titleTextParams.gravity = Gravity.CENTER;

		headLinearLayout.addView(titleTextView, titleTextParams);
		ll_root.addView(headLinearLayout, headParams);

		centreRelativeLayout = new RelativeLayout(context);
		centreRelativeLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams centreParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		webView = new WebView(context);
		LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// The WebView fills the centre area. The loading panel is added after it, and
		// RelativeLayout draws later children on top, so the panel covers the page while shown.
		centreRelativeLayout.addView(webView, webParams);

		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setVisibility(View.GONE);
		LinearLayout.LayoutParams LinearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearParams.gravity = Gravity.CENTER;
		linearLayout.setVisibility(View.GONE);
		centreRelativeLayout.addView(linearLayout, LinearParams);
		ProgressBar bars = new ProgressBar(context);

		LinearLayout.LayoutParams barsParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.addView(bars, barsParams);

		TextView textView = new TextView(context);
		textView.setText(context.getString(RHelper.getStringResIDByName(context, "p7725_sdk_text_loading")));
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(15);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		linearLayout.addView(textView, textParams);
		// Added after the header, so the centre area sits below it and takes the rest of the
		// height.
		ll_root.addView(centreRelativeLayout, centreParams);
		setContentView(ll_root);

		webView.setWebViewClient(new MyWebViewClient());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings setting = webView.getSettings();
		// LOAD_NO_CACHE fetches each page from the network rather than from the WebView cache.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setJavaScriptEnabled(true);
		// Overview mode zooms out so the page's full width fits the screen.
		setting.setLoadWithOverviewMode(true);

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// When BACK is pressed and the WebView has history, goBack is called while canGoBack stays
    	// true, and the key is reported as handled. Any other key, or BACK with no history, goes
    	// to the default Activity handling.
    	boolean flag = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
    		while(webView.canGoBack()){
    			webView.goBack();
    		}
            flag = true;
        }else{
        	flag = super.onKeyDown(keyCode, event);
        }
    	return flag;
    }

	/** 不响应触摸的进度条 */
	public class MySeerBar extends SeekBar {
		public MySeerBar(Context context) {
			super(context);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning false reports the touch as unhandled and skips SeekBar's own handling, so
			// the thumb cannot be dragged.
			return false;
		}
	}

	/**
	 * Keeps link navigation inside this WebView and drives the loading panel from page events.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads each clicked link in this same WebView rather than handing it to another app.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown at every page start; onPageFinished hides it again.
			linearLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			linearLayout.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Loads a page shipped in the app assets in place of the failed one. That load starts
			// and finishes like any other, so the loading panel shows and hides again.
			view.loadUrl("file:///android_asset/html/error/error.html");
		}

	}

}
