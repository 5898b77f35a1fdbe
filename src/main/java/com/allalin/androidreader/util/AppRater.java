/*
 * Counts launches and the time since the first launch in the "apprater" preferences, and offers a
 * rating dialog once both thresholds are met. Each app_launched call counts as one launch and
 * checks the thresholds. The dialog's buttons either set a never-again flag or restart both
 * counters.
 */
package com.allalin.androidreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;

/**
 * Counts launches and days since the first launch, and asks once for a rating after enough of
 * both, unless the reader declined.
 */
public class AppRater {

	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final String PREFS = "apprater";

	public static void app_launched(Activity activity) {
		TMLog.ed(AppRater.class, "app_launched");
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
		// Once the flag is set, launches are no longer counted.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// A missing count reads as 0, so the first call stores 1.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch has been stored yet.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// The counts are saved before any prompt, so they stay stored even if the dialog is
		// dismissed without a choice, which then shows it again on the next call.
		editor.apply();
		// 3 days is 259,200,000 ms; the 24L keeps the product in long arithmetic. If the seventh
		// launch comes 2 days after the first, there is no prompt; the first launch after the 3
		// days prompts.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(activity, prefs.edit());
		}
	}

	private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
		TMLog.ed(AppRater.class, "showRateDialog");
		String appName = activity.getString(R.string.app_name);
		new AlertDialog.Builder(activity).setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The market: scheme opens the store page for this package. The flag is
						// set after the store is opened.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						editor.putBoolean("dontshowagain", true).apply();
					}
				}).setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Restarts both counters, so the next prompt needs 7 more launches and 3
						// more days.
						editor.putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).apply();
					}
				}).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("dontshowagain", true).apply();
					}
				}).show();
	}
}
