/*
 * The floating menu's pages, chosen by the int extra "index": 0 game center (games from
 * game_list_url), 1 strategy and 2 fans (web pages), 3 user center. Detail screens open in
 * FloatDetailMainActivity; its result 10022 closes this page too.
 */
package com.solvemex.gamesdk.floats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvemex.gamesdk.entity.RecommendGame;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.HttpUtils;
import com.solvemex.gamesdk.util.ImageLoader;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.Toasts;
import com.solvemex.gamesdk.util.WebUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance shows a single page for its whole life, because onCreate picks the page once;
 * another page needs another start with a different index.
 */
public class FloatMenuMainActivity extends Activity {
	/**
	 * Created only by the game center page and null for the other pages, which is why onDestroy
	 * checks it.
	 */
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra falls back to 0, the game center; any value outside 0 to 2, such as 3 or
		// -1, lands on the user center.
		switch (getIntent().getIntExtra("index", 0)) {
		case 0:
			showGameCenter();
			break;
		case 1:
			showWeb("strategy_url");
			break;
		case 2:
			showWeb("fans_url");
			break;
		default:
			showUserCenter();
			break;
		}
	}

	/**
	 * Resolves a view id from its resource name at run time, as the rest of the SDK does.
	 */
	private int id(String name) {
		return RHelper.getIdResIDByName(this, name);
	}

	/**
	 * The game is null for user-center pages. Request code 1 is not checked on return; only the
	 * result code matters.
	 */
	private void openDetail(String type, Serializable game) {
		Intent intent = new Intent(this, FloatDetailMainActivity.class);
		intent.putExtra(FloatDetailMainActivity.VIEW_TYPE, type);
		intent.putExtra("game", game);
		startActivityForResult(intent, 1);
	}

	private void showGameCenter() {
		setContentView(RHelper.getLayoutResIDByName(this, "p7725_sdk_fragment_game_center"));
		// Final so that the UI callback from the background thread can attach the adapter.
		final ListView list = (ListView) findViewById(id("game_center_list"));
		mImageLoader = new ImageLoader(this);
		// The list holds RecommendGame items, so the clicked row's item is the game itself.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				openDetail(FloatDetailMainActivity.GAME_DETAIL, (RecommendGame) parent.getItemAtPosition(position));
			}
		});
		// The network call and parsing run off the main thread; the list is touched only back on
		// it, through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<RecommendGame> games = new ArrayList<RecommendGame>();
				boolean ok = false;
				try {
					String url = new WebUtil().getProperties(FloatMenuMainActivity.this).getProperty("game_list_url");
					// Expects an object whose "games" array holds one game object per entry; bad
					// JSON, a missing key or a network failure all land in the catch.
					JSONArray array = new JSONObject(WebUtil.read(HttpUtils.get(FloatMenuMainActivity.this, "", url, null))).getJSONArray("games");
					for (int i = 0; i < array.length(); i++) {
						games.add(new RecommendGame(array.getJSONObject(i)));
					}
					// Set only after every entry has parsed. A failure midway keeps the games
					// already added but still shows the timeout toast.
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so the inner Runnable can read it.
				final boolean loaded = ok;
				runOnUiThread(new Runnable() {
					public void run() {
						if (!loaded) {
							Toasts.makeText(FloatMenuMainActivity.this, RHelper.getStringResIDByName(FloatMenuMainActivity.this, "p7725_sdk_text_timeout"));
						}
						// Runs on failure too, so the list shows an empty or partial set rather
						// than having no adapter.
						list.setAdapter(new GameAdapter(games));
					}
				});
			}
		}).start();
	}

	private class GameAdapter extends ArrayAdapter<RecommendGame> {
		GameAdapter(ArrayList<RecommendGame> games) {
			// Resource 0 is never inflated, because getView builds its own rows.
			super(FloatMenuMainActivity.this, 0, games);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			if (row == null) {
				row = getLayoutInflater().inflate(RHelper.getLayoutResIDByName(getContext(), "p7725_sdk_item_game_list"), parent, false);
			}
			RecommendGame game = getItem(position);
			((TextView) row.findViewById(id("game_list_name"))).setText(game.name);
			((TextView) row.findViewById(id("game_list_type"))).setText(game.type);
			((TextView) row.findViewById(id("game_list_size"))).setText(game.size);
			// Icon loading goes through the shared loader, whose cache onDestroy clears.
			mImageLoader.DisplayImage(game.icon, (ImageView) row.findViewById(id("game_list_icon")));
			return row;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWeb(String key) {
		setContentView(RHelper.getLayoutResIDByName(this, "p7725_sdk_view_web"));
		WebView webView = (WebView) findViewById(id("webview_content"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this page rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The URL comes from the SDK properties under the key chosen in onCreate: strategy_url or
		// fans_url.
		webView.loadUrl(new WebUtil().getProperties(this).getProperty(key));
	}

	private void showUserCenter() {
		setContentView(RHelper.getLayoutResIDByName(this, "p7725_sdk_fragment_user_center"));
		((TextView) findViewById(id("user_center_username"))).setText(UserManager.getCurrentName(this));
		// Each pair maps a button's id name to the detail view type it opens; adding a row here
		// wires up one more button.
		String[][] buttons = {
			{ "user_center_binding_username", FloatDetailMainActivity.BINDING },
			{ "user_center_change_password", FloatDetailMainActivity.CHANGE_PASSWORD },
			{ "user_center_deposits_record", FloatDetailMainActivity.DEPOSITS_RECORD },
			{ "user_center_download_manager", FloatDetailMainActivity.DOWNLOAD_MANAGER } };
		// The loop variable is final, so each listener keeps its own pair.
		for (final String[] button : buttons) {
			findViewById(id(button[0])).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDetail(button[1], null);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 10022 result from the detail screen closes this page as well; any other result code,
		// cancel included, leaves it open.
		if (resultCode == 10022) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mImageLoader != null) {
			mImageLoader.clearCache();
		}
	}
}
