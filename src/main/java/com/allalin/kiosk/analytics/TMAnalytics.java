package com.allalin.kiosk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batches unsent sessions and page views into one JSON request, tracking each row through NEW,
 * BUSY and DONE so a failed send is retried later.
 */
public class TMAnalytics {

    private static final String TAG = "com.allalin.kiosk.TMAnalytics";
    private static Handler intervalHandler = new Handler();
    /**
     * Used for intervals
     **/
    public static final long INTERVAL = 10 * 60 * 1000; // 10 minutes
    /**
     * Set by setup and used by the periodic runnable, so setup must run before the first scheduled
     * dispatch fires.
     */
    private static Context mContext;

	public static void setup(Context context) {
		mContext = context;
	}
	
	/**
	 * With onDestroyDispatch true, any pending periodic dispatch is cancelled and no new one is
	 * scheduled.
	 */
	public static void dispatch(Context ctx, boolean onDestroyDispatch) {
		if (Util.hasNetworkConnection(ctx)) {
			
			// Open the session cursor
			Uri allSessionsUri = Uri.withAppendedPath(
					TMAnalyticsContentProvider.CONTENT_URI,
					"session/unsend/all");
			Cursor allSessionsCursor = ctx.getContentResolver().query(
					allSessionsUri, null, null, null, null);
	
			// Open the view cursor
			Uri allViewsUri = Uri.withAppendedPath(
					TMAnalyticsContentProvider.CONTENT_URI,
					"view/unsend/all");
			Cursor allViewsCursor = ctx.getContentResolver().query(allViewsUri,
					null, null, null, null);

            // Don't send if we have no analytics data.
            if((allSessionsCursor != null && allSessionsCursor.getCount() > 0) || (allViewsCursor != null && allViewsCursor.getCount() > 0)) {
                TMLog.i(TMAnalytics.class, "Dispatching analytics to backend.");
                // Set the status to BUSY
                updateStatus(ctx, Status.BUSY);
                sendDataToBackend(ctx, allSessionsCursor, allViewsCursor);
            }
			if (allSessionsCursor != null) allSessionsCursor.close();
			if (allViewsCursor != null) allViewsCursor.close();
		}


		// Removing first keeps only one pending dispatch, however often dispatch is called; it
		// runs even without a network connection.
		intervalHandler.removeCallbacks(dispatchRunnable);
		if (!onDestroyDispatch) {
			// Reschedules every INTERVAL, 10 * 60 * 1000 = 600000 ms.
			intervalHandler.postDelayed(dispatchRunnable, INTERVAL);
		}
	}

	static final Runnable dispatchRunnable = new Runnable() {
		public void run() {
			dispatch(mContext, false);
		}
	};
	
	/**
	 * Runs the request on the thread pool; the callback deletes the BUSY rows on success or
	 * returns them to NEW on failure.
	 */
	private static void sendDataToBackend(final Context ctx,
			Cursor allSessionsCursor, Cursor allViewsCursor) {
		try {
			String requestJson = prepareJson(allSessionsCursor, allViewsCursor);

            new AnalyticsApiCall(ctx){
                protected void onPostExecute(Boolean success) {
                    if(success) {
                        updateStatus(ctx, com.allalin.kiosk.analytics.Status.DONE);
                    } else {
                        updateStatus(ctx, com.allalin.kiosk.analytics.Status.NEW);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestJson);

			TMLog.d(TMAnalytics.class, "Request json : " + requestJson);

		} catch(JSONException e){
			// If building the JSON fails, the rows stay BUSY because no status update follows.
			TMLog.e(TMAnalytics.class, "Error while converting the session and views cursor to json: " + e);
		}
	}
	
	/**
	 * The selection argument passed with each update or delete is the status a row must currently
	 * have for the change to apply.
	 */
	private static void updateStatus(Context ctx, Status newStatus) {
        Uri allSessionsUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "session/unsend/all");
        Uri allViewsUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/unsend/all");

        ContentValues contentValues = new ContentValues();
        // the new status will be equal to the passed in new status
        contentValues.put("status", newStatus.dbValue());

		// if the newStatus is NEW, then we must set the current BUSY records to NEW so we retry it later
		if(newStatus == Status.NEW) {
            ctx.getContentResolver().update(allSessionsUri, contentValues, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
            ctx.getContentResolver().update(allViewsUri, contentValues, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
		}
		
		// if the newStatus is BUSY then the expected original status is NEW, if not, the status update  will not apply to any rows
        if(newStatus == Status.BUSY) {
            ctx.getContentResolver().update(allSessionsUri, contentValues, null, new String[]{String.valueOf(Status.NEW.dbValue())});
            ctx.getContentResolver().update(allViewsUri, contentValues, null, new String[]{String.valueOf(Status.NEW.dbValue())});
		}
		
		// if the newStatus is DONE then the current status is BUSY and we can safely delete the records.
        if(newStatus == Status.DONE) {
            ctx.getContentResolver().delete(allSessionsUri, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
            ctx.getContentResolver().delete(allViewsUri, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
        }
	}
	
	/**
	 * Produces {"sessions":[...],"views":[...]}; an empty cursor gives an empty array.
	 */
	private static String prepareJson(Cursor allSessionsCursor,
			Cursor allViewsCursor) throws JSONException {
		
		JSONObject requestJson = new JSONObject();
		JSONArray sessionsArray = new JSONArray();
		JSONArray viewsArray = new JSONArray();
		
		convertSessions(allSessionsCursor, sessionsArray);
		convertViews(allViewsCursor, viewsArray);
		
		requestJson.put("sessions", sessionsArray);
		requestJson.put("views", viewsArray);
		
		return requestJson.toString();
	}
	
	private static void convertViews(Cursor allViewsCursor, JSONArray viewsArray)
			throws JSONException {
		// A cursor with no rows adds nothing to the array.
		if (allViewsCursor.moveToFirst()) {
			do {
				// Fill the view model object
				PageView pageViewObj = new PageView();
				pageViewObj.setValuesFromCursor(allViewsCursor);
				// Add the view to the list
				viewsArray.put(pageViewObj.toJson());

			} while (allViewsCursor.moveToNext());
		}
	}
	
	private static void convertSessions(Cursor allSessionsCursor,
			JSONArray sessionsArray) throws JSONException {
		if (allSessionsCursor.moveToFirst()) {
			do {
				// Fill the session model object
				Session sessionObj = new Session();
				sessionObj.setValuesFromCursor(allSessionsCursor);
				// Add the session to the list
				sessionsArray.put(sessionObj.toJson());
			} while (allSessionsCursor.moveToNext());
		}
	}
}
