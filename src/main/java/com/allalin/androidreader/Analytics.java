package com.allalin.androidreader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.kiosk.analytics.Status;
import com.allalin.kiosk.analytics.TMAnalytics;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

import java.util.UUID;

/**
 * Records the reader's sessions and page views through TMAnalyticsContentProvider and has
 * TMAnalytics send them. A session runs from onStart to onStop and is stored when it ends. Library
 * mode never calls initAnalytics, so nothing is recorded there.
 */
public class Analytics {

	/**
	 * Set anew by each onStart; every view row and the session row stored at onStop carry this id.
	 */
	private static String session;
	private static long sessionStarted;

	public static void initAnalytics(Activity activity) {
		TMLog.ed(Analytics.class, "initAnalytics");
		TMAnalytics.setup(activity.getApplicationContext());
	}

	/**
	 * Records a page view: the path parts joined with "/" (e.g. "movie/intro"), or without parts
	 * the current page as "article/page" with the page counted from 1. With dispatchNow it is sent
	 * at once; otherwise it waits for the next dispatch.
	 */
	public static void trackPageView(boolean dispatchNow, String... path) {
		TMLog.ed(Analytics.class, "trackPageView");
		if (!isRecording()) {
			return;
		}
		// E.g. parts ("movie", "intro") give "movie/intro"; with no parts, article 3 showing page
		// index 4 gives "3/5".
		String page = path.length > 0 ? TextUtils.join("/", path)
				: ReaderApplication.currentArticle + "/" + (ReaderApplication.getCurrentPagePosition() + 1);
		ContentValues values = new ContentValues();
		values.put("session", session);
		values.put("page", page);
		values.put("time", System.currentTimeMillis());
		insert("view", values);
		if (dispatchNow) {
			TMAnalytics.dispatch(context(), false);
		}
	}

	/** Starts a session, sends what earlier sessions left and schedules the periodic dispatch. */
	public static void onStart() {
		TMLog.ed(Analytics.class, "onStart");
		if (!isRecording()) {
			return;
		}
		// A fresh id per start, so each stretch in the foreground is stored as its own session.
		session = UUID.randomUUID().toString();
		sessionStarted = System.currentTimeMillis();
		TMAnalytics.dispatch(context(), false);
	}

	/** The reader calls this once after it is created: the page it opens on counts as viewed. */
	public static void onResume() {
		TMLog.ed(Analytics.class, "onResume");
		trackPageView(false);
	}

	/** Pausing alone (a dialog, the web overlay) neither ends the session nor sends anything. */
	public static void onPause() {
		TMLog.ed(Analytics.class, "onPause");
	}

	/** Stores the ended session and sends everything; no periodic dispatch runs while stopped. */
	public static void onStop() {
		TMLog.ed(Analytics.class, "onStop");
		if (!isRecording()) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("session", session);
		values.put("started", sessionStarted);
		values.put("ended", System.currentTimeMillis());
		insert("session", values);
		TMAnalytics.dispatch(context(), true);
	}

	/**
	 * Every public entry checks this first, so in library mode nothing is inserted or dispatched.
	 */
	private static boolean isRecording() {
		return ReaderApplication.appType != Publication.Type.library;
	}

	private static Context context() {
		return ReaderApplication.getAppContext();
	}

	private static void insert(String path, ContentValues values) {
		// Every row starts with the NEW status, whatever the caller put in values.
		values.put("status", Status.NEW.dbValue());
		// The path appended to the provider's URI ("view" or "session") chooses where the row
		// goes.
		context().getContentResolver().insert(Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, path), values);
	}
}
