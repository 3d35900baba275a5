/*
 * Stores schedules in one SQLite table, whose schema an inline SQLiteOpenHelper creates the first
 * time the database is opened. Query, update and delete never read the URI: they act on the whole
 * table, filtered only by the caller's selection. Insert uses the URI only to build the one it
 * returns, and getType gives the same directory type for any URI.
 */
package com.velretix.myprogram.voiceschedule.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the schedules of ScheduleTableColumn.CONTENT_URI in SQLite. DbUnit's selections and their
 * arguments are handed to SQLite as they are.
 */
public class ScheduleProvider extends ContentProvider {

	private static final String DATABASE_NAME = "voice_schedule.db";
	/**
	 * The onUpgrade below is empty, so raising this number changes no table.
	 */
	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Building the helper opens nothing; the file and its table are made on the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// SQLite assigns ID on insert, and AUTOINCREMENT stops the ids of deleted rows
				// from being reused.
				db.execSQL("CREATE TABLE " + ScheduleTableColumn.TABLE_NAME + " ("
						+ ScheduleTableColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ ScheduleTableColumn.TITLE + " TEXT, "
						+ ScheduleTableColumn.VOICE_PATH + " TEXT, "
						+ ScheduleTableColumn.REPEAT + " INTEGER, "
						+ ScheduleTableColumn.DATE + " TEXT, "
						+ ScheduleTableColumn.UPLOAD_TO_PARSE + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(ScheduleTableColumn.TABLE_NAME, projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, and that -1 then ends the returned URI.
		long id = helper.getWritableDatabase().insert(ScheduleTableColumn.TABLE_NAME, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; a null selection applies the change to every row of
		// the table.
		return helper.getWritableDatabase().update(ScheduleTableColumn.TABLE_NAME, values,
				selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(ScheduleTableColumn.TABLE_NAME, selection,
				selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + ScheduleTableColumn.TABLE_NAME;
	}
}
