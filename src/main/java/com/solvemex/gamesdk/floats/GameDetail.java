/*
 * Game detail screen built on the given activity: name, icon, type, size, stars, info and
 * screenshots, and a button that downloads the game's apk with Android's DownloadManager. The
 * alias form fetches the game from game_detail_url first and binds it through the handler.
 */
package com.solvemex.gamesdk.floats;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvemex.gamesdk.entity.RecommendGame;
import com.solvemex.gamesdk.util.HttpUtils;
import com.solvemex.gamesdk.util.ImageLoader;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.Toasts;
import com.solvemex.gamesdk.util.WebUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Not a view itself: it takes over the given activity's content view and finds the widgets on it
 * by resource name.
 */
public class GameDetail {
	private final Activity mActivity;
	private final ImageLoader mImageLoader;

	/**
	 * Binds an already loaded game at once on the calling thread, which has to be the UI thread
	 * because the private constructor sets the content view.
	 */
	public GameDetail(Context context, Handler handler, RecommendGame game) {
		this(context);
		bind(game);
	}

	/**
	 * The handler must belong to the UI thread, since both the binding and the timeout toast are
	 * posted to it.
	 */
	public GameDetail(Context context, final Handler handler, final String alias) {
		this(context);
		new Thread(new Runnable() {
			public void run() {
				try {
					WebUtil webUtil = new WebUtil();
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("alias", alias);
					// Builds the request URL from game_detail_url in the SDK properties and the
					// alias parameter.
					String url = webUtil.connectUrl(webUtil.getProperties(mActivity).getProperty("game_detail_url"), params);
					String text = WebUtil.read(HttpUtils.get(mActivity, "", url, null));
					// The answer must carry the game under a "game" key; anything else throws and
					// ends in the timeout toast.
					final RecommendGame game = new RecommendGame(new JSONObject(text).getJSONObject("game"));
					handler.post(new Runnable() {
						public void run() {
							bind(game);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							Toasts.makeText(mActivity, RHelper.getStringResIDByName(mActivity, "p7725_sdk_text_timeout"));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Every public form runs this first, so the layout is in place before bind looks up views; a
	 * context that is not an Activity fails the cast.
	 */
	private GameDetail(Context context) {
		mActivity = (Activity) context;
		mImageLoader = new ImageLoader(context);
		mActivity.setContentView(RHelper.getLayoutResIDByName(context, "p7725_sdk_view_game_detail"));
	}

	private View find(String name) {
		return mActivity.findViewById(RHelper.getIdResIDByName(mActivity, name));
	}

	/**
	 * Fills the texts and the rating from the game and hands the icon and each screenshot URL to
	 * ImageLoader.
	 */
	private void bind(final RecommendGame game) {
		((TextView) find("game_list_name")).setText(game.name);
		((TextView) find("game_list_type")).setText(game.type);
		((TextView) find("game_list_size")).setText(game.size);
		((TextView) find("game_list_detail_text")).setText(game.info);
		((RatingBar) find("game_list_good")).setRating(game.star);
		mImageLoader.DisplayImage(game.icon, (ImageView) find("game_list_icon"));
		LinearLayout pictures = (LinearLayout) find("game_detail_pictures");
		// One ImageView per screenshot URL. WRAP_CONTENT width with MATCH_PARENT height and
		// adjustViewBounds lets each image keep its aspect ratio at the container's height.
		for (String url : game.pictureList) {
			ImageView imageView = new ImageView(mActivity);
			imageView.setAdjustViewBounds(true);
			pictures.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mImageLoader.DisplayImage(url, imageView);
		}
		find("game_list_download").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the download to the system DownloadManager, which runs it outside this
				// screen, so closing the screen does not stop it.
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(game.link));
				request.setTitle(game.name);
				// Saved as the alias plus ".apk" in the app-specific Downloads directory; for
				// example, alias tower becomes tower.apk.
				request.setDestinationInExternalFilesDir(mActivity, Environment.DIRECTORY_DOWNLOADS, game.alias + ".apk");
				((DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
				// The toast confirms only that the download was queued, not that it finished.
				Toasts.makeText(mActivity, RHelper.getStringResIDByName(mActivity, "p7725_float_download_started"));
			}
		});
	}

	/** Frees the loaded images (FloatDetailMainActivity.onDestroy). */
	public void cleanImageCache() {
		// Called from the detail activity's onDestroy to release the images this screen loaded.
		mImageLoader.clearCache();
	}
}
