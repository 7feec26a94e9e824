/*
 * Builds the deposit-history screen on the activity it is handed: it replaces that activity's
 * content with the record layout, sets the title and shows the back button, then fetches the
 * records off the UI thread and binds them to the list. The constructor runs these steps in a
 * fixed order, because initView and the result callback both use the views that findView looks up.
 */
package com.solvemex.gamesdk.floats;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;

public class DepositsRecord {

	private TitleView _mTitleView;
	private ListView _mListView;
	
	public DepositsRecord(Context context, Handler handler) {
		
		// The context must be an Activity, or this cast throws before any view is set.
		Activity activity = (Activity) context;
		
		// The handler goes only to UserManager; this class never posts to it itself.
		UserManager userManager = new UserManager(activity, handler);
		findView(activity);
		initView(activity);
		loadData(activity, userManager);
	}
	
private void findView(Activity activity) {
		
		// setContentView replaces whatever the host activity showed, so it has to run before the
		// findViewById calls below.
		activity.setContentView(RHelper.getLayoutResIDByName(activity,
				"p7725_sdk_view_deposits_record"));
		_mTitleView	= (TitleView) activity.findViewById(RHelper.getIdResIDByName(activity, "deposits_record_title"));
		
		_mListView	= (ListView) activity.findViewById(RHelper.getIdResIDByName(activity, "deposits_record_list"));
	}
	
	private void initView(final Activity activity) {
		_mTitleView.mNameTextView.setText(RHelper.getStringResIDByName(activity, "p7725_deposits_record"));
		_mTitleView.mPreviousButton.setVisibility(View.VISIBLE);
	}
	
	void loadData(final Activity activity, final UserManager userManager) {
		new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>(){
			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				// Runs on a worker thread; the list it returns reaches onPostExecute on the UI
				// thread, where the views may be touched.
				return userManager.getDepositsRecord();
			}
			
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				super.onPostExecute(result);
				// A null result leaves the list as the layout built it, while an empty list hides
				// the list view.
				if(result != null) {
					if (result.size() <= 0) {
						_mListView.setVisibility(View.GONE);
					} else {
						// The two arrays are paired by position: the value under from[i] in each
						// record map is shown in the item view whose id is to[i].
						String[] from = { "deposit_record_game", "deposit_record_way", "deposit_record_gold", "deposit_record_money", "deposit_record_time" };
						int[] to = { 
							RHelper.getIdResIDByName(activity, "deposit_record_game"),
							RHelper.getIdResIDByName(activity, "deposit_record_way"),
							RHelper.getIdResIDByName(activity, "deposit_record_gold"),
							RHelper.getIdResIDByName(activity, "deposit_record_money"),
							RHelper.getIdResIDByName(activity, "deposit_record_time") 
							};
						_mListView.setAdapter(new SimpleAdapter(activity, result, RHelper.getLayoutResIDByName(activity, "p7725_sdk_item_deposits_record"), from, to));
					}
				}
			}
		}.execute();
	}
}
