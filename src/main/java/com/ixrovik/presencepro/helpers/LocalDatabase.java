/*
 * Keeps received push messages in one SQLite table. addNotification appends a row, and the delete
 * methods remove rows by their time text or remove all of them. The helper creates the database
 * file and the table on first access.
 */
package com.ixrovik.presencepro.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite history of received push messages: table notification with the columns
 * _id, message, date and time, in that order.
 */
public class LocalDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "presence.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;

	private final Context context;

	public LocalDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is assigned by SQLite, and date and time are stored as plain text.
		db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, date TEXT, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table, so all stored messages are lost rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS notification");
		onCreate(db);
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	public void addNotification(String message, String date, String time) {
		ContentValues values = new ContentValues();
		values.put("message", message);
		values.put("date", date);
		values.put("time", time);
		getWritableDatabase().insert("notification", null, values);
	}

	/** Removes the messages received at the given time. */
	public void deleteNotification(String time) {
		// The time is matched exactly as text, so every row stored with that time string is
		// removed.
		getWritableDatabase().delete("notification", "time = ?", new String[] { time });
	}

	public void deleteAllNotifications() {
		getWritableDatabase().delete("notification", null, null);
	}
}
