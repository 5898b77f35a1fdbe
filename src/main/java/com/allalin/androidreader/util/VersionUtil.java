package com.allalin.androidreader.util;

import android.app.AlertDialog;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Compares the publisher build that made the publication with the newest one this reader knows.
 */
public class VersionUtil {

	/** The newest publisher build whose publications this reader can show. */
	public static final int SUPPORTED_PUBLISHER_BUILD = 100;

	/**
	 * Non-null from the moment the warning is built until resetDidShow, so the warning shows at
	 * most once in between, even after it is dismissed.
	 */
	private static AlertDialog dialog;

	public static int getTwixlPublisherBuild() {
		return TwixlReaderAndroidActivity.publicationsettings.getPublisherBuild();
	}

	/**
	 * Warns once that the publication was made by a newer publisher build than this reader knows.
	 */
	public static void showVersionWarningIfNeeded() {
		TMLog.ed(VersionUtil.class, "showVersionWarningIfNeeded");
		if (dialog == null && getTwixlPublisherBuild() > SUPPORTED_PUBLISHER_BUILD) {
			TMLog.w(VersionUtil.class, "Publication made by publisher build " + getTwixlPublisherBuild());
			dialog = new AlertDialog.Builder(ReaderApplication.readeractivity)
					.setMessage("This publication was made with a newer version of the publisher. Please update the app to see all of it.")
					.setPositiveButton("Ok", null).create();
			dialog.show();
		}
	}

	/**
	 * True only while the warning built here is on screen; false before it is built and after
	 * resetDidShow.
	 */
	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Lets the next check show the warning again; a dialog still on screen stays there.
	 */
	public static void resetDidShow() {
		dialog = null;
	}
}
