/*
 * Keeps one row per package name in a SQLite table holding a download's app name, icon, URL, byte
 * counts, file name and status. saveProgress and saveCompleted both go through save, which
 * replaces any existing row for that package, so a package has at most one row. getDownload reads
 * the row back as a Bundle keyed by column name, and deleteDownload removes it.
 */
package com.fenriren.web.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

// the downloads, keyed by package name; status 1 is paused, 2 completed
public class DownloadDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "downloads";

	public DownloadDatabase(Context context) {
		super(context, "downloads.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// package_name is the primary key, which is what lets replace in save overwrite a
		// package's earlier row instead of adding a second one.
		db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT PRIMARY KEY, app_name TEXT, icon TEXT, url TEXT, completed INTEGER, total INTEGER, file_name TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Bundle getDownload(String packageName) {
		// Null columns selects every column, so the Bundle carries all eight.
		Cursor cursor = getReadableDatabase().query(TABLE, null, "package_name = ?", new String[] { packageName }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return null;
			Bundle bundle = new Bundle();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// INTEGER columns are stored as ints, and anything else, including a NULL column,
				// goes through getString.
				if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
					bundle.putInt(cursor.getColumnName(i), cursor.getInt(i));
				else
					bundle.putString(cursor.getColumnName(i), cursor.getString(i));
			}
			return bundle;
		} finally {
			// Closing in finally also releases the cursor on the early null return for a missing
			// package.
			cursor.close();
		}
	}

	public void saveProgress(String packageName, String appName, String iconPath, String url, int completed, int total, String fileName) {
		save(packageName, appName, iconPath, url, completed, total, fileName, 1);
	}

	public void saveCompleted(String packageName, String appName, String iconPath, String url, int total, String fileName) {
		// completed is set to total, so a finished record reports the full byte count in both
		// fields.
		save(packageName, appName, iconPath, url, total, total, fileName, 2);
	}

	private void save(String packageName, String appName, String iconPath, String url, int completed, int total, String fileName, int status) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("app_name", appName);
		values.put("icon", iconPath);
		values.put("url", url);
		values.put("completed", completed);
		values.put("total", total);
		values.put("file_name", fileName);
		values.put("status", status);
		// replace is SQLite's insert-or-replace: a row with the same package_name is deleted
		// before the new one is inserted.
		getWritableDatabase().replace(TABLE, null, values);
	}

	public void deleteDownload(String packageName) {
		getWritableDatabase().delete(TABLE, "package_name = ?", new String[] { packageName });
	}
}
