/*
 * Keeps analytics rows in a SQLite database with two tables, sessions and views, and each row has
 * a status column. Inserts go to the table that the URI names. Query, update and delete ignore the
 * caller's selection and filter on status instead: query on NEW only, update and delete on the
 * single status passed as the selection argument. The database is opened through DatabaseHelper on
 * the first call that needs it.
 */
package com.allalin.kiosk.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.analytics.Status;

/**
 * Stores analytics sessions and page views until TMAnalytics has sent them. Rows are inserted on
 * "session" and "view"; "session/unsend/all" and "view/unsend/all" query the rows still NEW, and
 * update or delete the rows whose status is the one selection argument.
 */
public class TMAnalyticsContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.allalin.androidreader.analytics";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final int SESSION = 1;
	private static final int VIEW = 2;
	private static final int SESSION_UNSEND = 3;
	private static final int VIEW_UNSEND = 4;

	/**
	 * Each URI maps to a code that table() turns into a table name; a kind's plain URI and its
	 * unsend URI share one table.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "session", SESSION);
		MATCHER.addURI(AUTHORITY, "view", VIEW);
		MATCHER.addURI(AUTHORITY, "session/unsend/all", SESSION_UNSEND);
		MATCHER.addURI(AUTHORITY, "view/unsend/all", VIEW_UNSEND);
	}

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 1; a higher version would run onUpgrade, which changes nothing.
			super(context, "analytics.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// status holds Status.dbValue(): 0 for NEW, 1 for BUSY, 2 for DONE.
			db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT, started INTEGER, ended INTEGER, status INTEGER)");
			db.execSQL("CREATE TABLE views (_id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT, page TEXT, time INTEGER, status INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
			case SESSION:
			case SESSION_UNSEND:
				return "sessions";
			case VIEW:
			case VIEW_UNSEND:
				return "views";
			default:
				// Any other URI makes every operation fail with IllegalArgumentException.
				throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		TMLog.ed(getClass(), "query");
		// The given selection, its arguments and the sort order are ignored: only NEW rows are
		// returned, lowest _id first.
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, "status = ?",
				new String[]{String.valueOf(Status.NEW.dbValue())}, null, null, "_id");
		// Fills the cursor now: TMAnalytics marks the rows BUSY before it reads them.
		cursor.getCount();
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		TMLog.ed(getClass(), "insert");
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		// The new row's id is appended to the URI; SQLite's insert answers -1 on failure, and that
		// -1 ends up in the URI too.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		TMLog.ed(getClass(), "update");
		// selectionArgs must hold exactly one value, a status as its dbValue string; for example,
		// {"1"} with status 0 in values sets the BUSY rows back to NEW.
		return helper.getWritableDatabase().update(table(uri), values, "status = ?", selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		TMLog.ed(getClass(), "delete");
		// The same single status argument applies here: {"2"} deletes the DONE rows.
		return helper.getWritableDatabase().delete(table(uri), "status = ?", selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
