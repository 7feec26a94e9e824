// Stand-in for the download library's download list screen: lists Android DownloadManager's
// downloads, one row per download with its title and a status word.
package com.library.providers.downloads.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DownloadListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Status words ordered by the status bit: pending 1, running 2, paused 4, successful 8, failed 16;
		// any other status shows as pending.
		String[] words = getResources().getStringArray(getResources().getIdentifier("p7725_float_download_status", "array", getPackageName()));
		ArrayList<String> rows = new ArrayList<String>();
		Cursor cursor = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
		while (cursor.moveToNext()) {
			int bit = Integer.numberOfTrailingZeros(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
			rows.add(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)) + "  " + words[bit < words.length ? bit : 0]);
		}
		cursor.close();
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(listView);
	}
}
