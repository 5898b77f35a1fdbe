package com.allalin.kiosk.analytics;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reading session as stored by TMAnalyticsContentProvider: its id, which its page views carry,
 * and its start and end in milliseconds since the epoch.
 */
public class Session {

	private String session;
	private long started;
	private long ended;

	public void setValuesFromCursor(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the projection leaves out
		// session, started or ended.
		session = cursor.getString(cursor.getColumnIndexOrThrow("session"));
		started = cursor.getLong(cursor.getColumnIndexOrThrow("started"));
		ended = cursor.getLong(cursor.getColumnIndexOrThrow("ended"));
	}

	/**
	 * The JSON keys are the column names; page views carry the same session value.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("session", session);
		json.put("started", started);
		json.put("ended", ended);
		return json;
	}
}
