/*
 * Stores integer values keyed by integer _id in the Config table of the SQLite database Pilots.
 * Each static helper opens a fresh helper on App.sActivity, runs one operation, and closes the
 * cursor and database in finally. Exceptions are logged and swallowed, so callers see only the
 * return values.
 */
package com.g5e.pilotbr3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_NAME = "Config";
	public static final String VALUE = "login";
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "Pilots";
	/**
	 * _id is autoincrement, yet every helper writes it explicitly, so the callers choose the keys.
	 */
	private static final String CREATE_TABLE = "create table Config ( _id integer primary key autoincrement, login integer)";
	
	public SQLHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public void onCreate (SQLiteDatabase db) {
		Utils.trace("==create db");
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Empty, so the table built by onCreate is kept as it is across any version change.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so a duplicate
	 * id leaves the stored row unchanged and this method reports nothing.
	 */
	public static void addRecord(int id, int value) {
		SQLHelper dbHelper = null;
		SQLiteDatabase db = null;

		Utils.trace("==add record, id: " + id + ", value: " + value);
		try {
			dbHelper = new SQLHelper(App.sActivity);
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("login", value);
			db.insert("Config", null, cv);
		} catch (Exception ex) {
			Utils.error("==addRecord failed", ex);
		} finally {
			if (db != null)
				db.close();
		}
	}
	
	/**
	 * Returns the count of rows changed, which is 0 when no row has this id, or -1 after an
	 * exception.
	 */
	public static int updateRecord(int id, int value) {
		SQLiteDatabase db = null;
		
		Utils.trace("==update record, id: " + id + ", value: " + value);
		try {
			SQLHelper dbHelper = new SQLHelper(App.sActivity);
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("login", value);
			return db.update("Config", cv, "_id=?", new String[] {String.valueOf(id)});
		} catch (Exception ex) {
			Utils.error("==updateRecord failed", ex);
		} finally {
			if (db != null)
				db.close();	
		}
		
		return -1;
	}
	
	/**
	 * Looks the id up first: a found row is updated, otherwise one is inserted, so
	 * addOrUpdateRecord(1, 5) followed by addOrUpdateRecord(1, 7) leaves one row holding 7.
	 */
	public static void addOrUpdateRecord(int id, int value) {
		SQLiteDatabase db = null;
		Cursor c = null;
		
		Utils.trace("==addOrUpdateRecord, id: " + id + ", value: " + value);
		try {
			SQLHelper dbHelper = new SQLHelper(App.sActivity);
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("_id", id);
			cv.put("login", value);
			c = db.query("Config", new String[]{"login"}, "_id=?", 
					new String[]{String.valueOf(id)}, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				Utils.trace("==updateRecord");
				db.update("Config", cv, "_id=?", new String[] {String.valueOf(id)});
			}
			else	{
				Utils.trace("==addRecord");
				db.insert("Config", null, cv);
			}
		} catch (Exception ex) {
			Utils.error("==updateRecord failed", ex);
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
	}
	
	/**
	 * Returns 0 both when no row matches and after an error, so a stored 0 reads the same as a
	 * missing row.
	 */
	public static int readRecord(int id) {
		SQLHelper dbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		Utils.trace("==read record, id: " + id );
		try {
			dbHelper = new SQLHelper(App.sActivity);
			db = dbHelper.getReadableDatabase();   
			cursor = db.query("Config", new String[] {"_id", "login"}, 
					"_id=?", new String[] {String.valueOf(id)}, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int value = cursor.getInt(1); // #1 column.
				Utils.trace("==read record, value: " + value );
				return value;
			} 
		} catch (Exception ex) {
			Utils.error("==readRecord failed", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		return 0;
	}
}
