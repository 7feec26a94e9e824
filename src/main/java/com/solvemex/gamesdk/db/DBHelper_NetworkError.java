/*
 * Creates the failed-request table in a SQLite file whose name the caller chooses, at schema
 * version 1.
 */
package com.solvemex.gamesdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper_NetworkError extends SQLiteOpenHelper {

	public DBHelper_NetworkError(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tb_networkerrors(nid INTEGER PRIMARY KEY AUTOINCREMENT, ntime TEXT, naction TEXT, ncode TEXT, nstatus TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change throws away every stored error row instead of migrating it, then
		// builds the empty table again.
		db.execSQL("DROP TABLE IF EXISTS tb_networkerrors");
		onCreate(db);
	}
}
