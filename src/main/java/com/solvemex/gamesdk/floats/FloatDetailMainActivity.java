/*
 * Hosts one detail screen of the floating menu, chosen in onCreate by the "type" extra: binding,
 * password change and deposit history are built directly on this activity, the download manager is
 * started as a separate activity, and game detail is built from a passed game or else from an
 * alias. The screen objects report back through mHandler, either directly or through postResult,
 * which forwards to it. The handler first removes progress dialog 1, then shows a confirm dialog
 * chosen by the message code. For the success codes 1 and 8, the dialog button sets result 10022
 * and finishes; onDestroy frees GameDetail's image cache.
 */
package com.solvemex.gamesdk.floats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.library.providers.downloads.ui.DownloadListActivity;
import com.solvemex.gamesdk.MyDialog;
import com.solvemex.gamesdk.entity.RecommendGame;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.interfa.IHandleResult;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.DialogUtils;
import com.solvemex.gamesdk.util.RHelper;

/**
 * 悬浮窗详情页<br />
 * 根据传入的类型显示绑定、改密、充值记录、下载管理或游戏详情
 */
@SuppressLint("ResourceAsColor")
public class FloatDetailMainActivity extends FragmentActivity implements IHandleResult {

	public static final String BINDING = "binding";

	public static final String CHANGE_PASSWORD 	= "changePassword";

	public static final String DEPOSITS_RECORD 	= "depositsRecord";
	
	public static final String DOWNLOAD_MANAGER	= "downloadManager";
	
	public static final String GAME_DETAIL		= "gameDetail";
	
	public static final String VIEW_TYPE		= "type";
	
	Context mContext 	= this;

	MyDialog mDialog;

	String mType 		= "";
	
	private GameDetail		_mGameDetail;
	
	/**
	 * 处理各子视图回传的结果信息
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			/** 取消进度条 */
			((Activity) mContext).removeDialog(1);
			if (msg != null) {
				// The user is read for every message but used only by codes 3 and 9, which show
				// its message text.
				User user = (User) msg.getData().getSerializable("user");
				switch (msg.what) {
					case 1:/** 绑定成功 */
						// Only success dialogs are kept in mDialog and given onClickListener, so
						// only their button closes this screen; the other codes pass null and
						// leave the screen open.
						mDialog = showDialog(
							mContext.getString(RHelper.getStringResIDByName(
								mContext, "p7725_sdk_tv_binding_success")), onClickListener);
						break;
					case 3:/** 显示返回的提示信息 */
						showDialog(user.getMessage(), null);
						break;
					case 4:/** 网络链接超时 */
						showDialog(mContext.getString(RHelper.getStringResIDByName(
							mContext, "p7725_sdk_text_timeout")), null);
						break;
					case 8:/** 更改密码成功 */
						mDialog = showDialog(getResources().getString(RHelper
							.getStringResIDByName(mContext,"p7725_sdk_text_changepass_ok")), onClickListener);
						break;
					case 9:/** 显示返回的提示信息 */
							showDialog(user.getMessage(), null);
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * 提示框的监听事件
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Result code 10022 goes back to the activity that started this one, and is set before
			// the dialog is dismissed and the activity finished.
			FloatDetailMainActivity.this.setResult(10022);
			if (mDialog != null) mDialog.dismiss();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 获取传进来的参数 */
		mType = this.getIntent().getStringExtra(VIEW_TYPE);

		/** 进行绑定 */
		if (mType.equals(BINDING)) {
			new BindingAccount(
				mContext, 
				UserManager.getCurrentName(mContext), 
				mHandler, 
				this
			);
		} else if (mType.equals(CHANGE_PASSWORD)) {
			new ChangePassword(mContext, mHandler, this);
		} else if(mType.equals(DEPOSITS_RECORD)) {
			new DepositsRecord(mContext, mHandler);
		} else if(mType.equals(DOWNLOAD_MANAGER)) {
			Intent intent = new Intent(mContext, DownloadListActivity.class);
			// The download list runs as its own activity with request code 10020; this activity
			// shows nothing of its own in that case.
			startActivityForResult(intent, 10020);
		} else if(mType.equals(GAME_DETAIL)) {
			/** 获取游戏 */
			RecommendGame recommendGame = (RecommendGame) this.getIntent().getSerializableExtra("game");
			// A serialized RecommendGame under "game" takes precedence; only when it is absent is
			// the "alias" string extra used.
			if(recommendGame != null) {
				_mGameDetail = new GameDetail(mContext, mHandler, recommendGame);
			} else {
				_mGameDetail = new GameDetail(mContext, mHandler, this.getIntent().getStringExtra("alias"));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog	= null;
		// Id 1 is the loading dialog that handleMessage removes; other ids fall back to the
		// default handling.
		if (id == 1) {
			dialog	= new ProgressDialog(mContext);
			((ProgressDialog) dialog).setMessage("加載中...");
		} else {
			dialog	= super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
	}

	/**
	 * Builds a confirm dialog with the localized "sure" label and returns it, so the caller can
	 * keep it and dismiss it later.
	 */
	public MyDialog showDialog(String text, View.OnClickListener listener) {
		String confirm	= mContext.getString(RHelper.getStringResIDByName(mContext, "p7725_sdk_text_sure"));
		return DialogUtils.showDialog(mContext, text, confirm, listener);
	}

	@Override
	public void postResult(Message message) {
		// Routing results through mHandler makes handleMessage run on the thread that created the
		// handler, here the one that built this activity.
		mHandler.sendMessage(message);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**　释放内存空间　*/
		if (_mGameDetail != null)
			_mGameDetail.cleanImageCache();
	}
}
