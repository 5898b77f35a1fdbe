package com.allalin.kiosk.analytics;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page view as stored by TMAnalyticsContentProvider: the session it belongs to, the page name
 * ("article/page", or an element path such as "movie/intro") and when it was seen.
 */
public class PageView {

	private String session;
	private String page;
	private long time;

	public void setValuesFromCursor(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the query's projection leaves
		// out session, page or time.
		session = cursor.getString(cursor.getColumnIndexOrThrow("session"));
		page = cursor.getString(cursor.getColumnIndexOrThrow("page"));
		time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
	}

	/**
	 * The JSON keys are the column names, and session links the view to its Session.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("session", session);
		json.put("page", page);
		json.put("time", time);
		return json;
	}
}
