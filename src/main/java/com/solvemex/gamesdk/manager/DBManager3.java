/*
 * Keeps deposit orders as JSON text in the SQLite file orders.db until they are removed by row id
 * or by order id. The constructor opens the database for writing at once and holds it open until
 * closeDB.
 */
package com.solvemex.gamesdk.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Orders kept until the server has taken them (order JSON by order id).
 */
public class DBManager3 {

	private static final String TABLE = "tb_orders";

	private SQLiteDatabase db;

	public DBManager3(Context context) {
		db = new SQLiteOpenHelper(context, "orders.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// oid is not unique, so adding the same order twice stores two rows, and
				// deleteByOrderid removes both of them.
				db.execSQL("CREATE TABLE " + TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, text TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public void addOrder(String text, String oid) {
		ContentValues values = new ContentValues();
		values.put("oid", oid);
		values.put("text", text);
		db.insert(TABLE, null, values);
	}

	/**
	 * Returns the number of rows removed, which is 0 when the id is absent.
	 */
	public int deleteById(String id) {
		return db.delete(TABLE, "id=?", new String[] { id });
	}

	public int deleteByOrderid(String oid) {
		return db.delete(TABLE, "oid=?", new String[] { oid });
	}

	public void closeDB() {
		db.close();
	}
}
