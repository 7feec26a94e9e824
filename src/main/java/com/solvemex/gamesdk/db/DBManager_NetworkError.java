/*
 * Stores network request failures in a local SQLite table, tb_networkerrors, inside
 * networkerror.db. The constructor opens one writable handle that every method reuses. add keeps
 * the table at ten rows or fewer, queryErrors reads rows back as NetworkError objects, and the
 * delete methods remove rows. closeDB releases the handle.
 */
package com.solvemex.gamesdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvemex.gamesdk.entity.NetworkError;
import com.solvemex.gamesdk.util.Print;

import java.util.ArrayList;

/**
 *
 * 存储网络请求异常信息
 *
 */
public class DBManager_NetworkError {

	public static final String db_name = "networkerror";

	private DBHelper_NetworkError helper;
	private SQLiteDatabase db;

	public DBManager_NetworkError(Context context) {
		helper = new DBHelper_NetworkError(context, db_name + ".db");
		// Opened once here and kept; each method checks it for null before use.
		db = helper.getWritableDatabase();
	}

	public void add(NetworkError error) throws Exception {
		if (error != null && db != null) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM tb_networkerrors");
			System.out.println(sql.toString());
			Cursor c = db.rawQuery(sql.toString(), null);
			// All rows are counted first. With ten or more stored, the new error is dropped: for
			// example, 9 rows accept one insert to reach 10, and the next call returns here.
			if (c.getCount() >= 10) {
				Print.out("c.getCount(): " + c.getCount());
				return; //已经有10条记录
			}

			db.beginTransaction();
			try {
				// The first column, nid, gets null; the four values follow in the order ntime,
				// naction, ncode, nstatus.
				db.execSQL(
							"INSERT INTO tb_networkerrors VALUES(null, ?, ?, ?, ?)",
							new Object[] { error.ntime, error.naction, error.ncode,
									error.nstatus});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			System.out.println("数据库存储了一个：" + error);
		}

	}

	public int deleteAll() {
		if (db != null) {
			// A null where-clause deletes every row; the result is the number removed, or 0
			// without a handle.
			return db.delete("tb_networkerrors", null, null);
		}
		return 0;
	}
	
	public int deleteById(String nid) {
		// -1 means there is no database handle; otherwise the result is the number of rows
		// deleted, 0 if no row has that nid.
		int state = -1;
		if (db != null) {
			String[] args = { String.valueOf(nid) };
			state = db.delete("tb_networkerrors", "nid=?", args);
		}
		return state;
	}

	public ArrayList<NetworkError> queryErrors() {
		// Stays null, not an empty list, when there is no handle or the table has no rows.
		ArrayList<NetworkError> errors = null;
		if (db != null) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM tb_networkerrors");
			System.out.println(sql.toString());
			Cursor c = db.rawQuery(sql.toString(), null);
			if (c != null && c.getCount() > 0) {
				errors = new ArrayList<NetworkError>();
				while (c.moveToNext()) {
					NetworkError error = new NetworkError();
					error.nid = c.getString(c.getColumnIndex("nid"));
					error.ntime = c.getString(c.getColumnIndex("ntime"));
					error.naction = c.getString(c.getColumnIndex("naction"));
					error.ncode = c.getString(c.getColumnIndex("ncode"));
					error.nstatus = c.getString(c.getColumnIndex("nstatus"));
					System.out.println("error : " + error.toString());
					errors.add(error);
				}
			}
		}
		return errors;
	}

	public void closeDB() {
		if (db != null) {
			db.close();
		}
	}
}
