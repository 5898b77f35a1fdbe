package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class Util {

	/**
	 * A colour such as "#RRGGBB" with its alpha set from an opacity between 0 and 1.
	 */
	public static int getColorFromStringWithOpacity(String color, double opacity) {
		// The colour's own alpha is dropped and replaced. Opacity must lie in 0..1, e.g. "#FF0000"
		// with 0.5 gives alpha round(127.5) = 128. An unparsable string makes Color.parseColor
		// throw IllegalArgumentException.
		int parsed = Color.parseColor(color);
		return Color.argb((int) Math.round(opacity * 255), Color.red(parsed), Color.green(parsed), Color.blue(parsed));
	}

	/**
	 * The article's portrait pages when the reader is portrait and the article has them, else its
	 * landscape pages.
	 */
	public static ArrayList<Page> getCorrectPages(Article article) {
		// An empty portrait list falls back to landscape, so an article without portrait pages
		// still shows in portrait.
		if (TwixlReaderAndroidActivity.isPortrait && !article.getPortraitPages().isEmpty()) {
			return article.getPortraitPages();
		}
		return article.getLandscapePages();
	}

	/**
	 * With no active network, getActiveNetworkInfo gives null, and the result is false.
	 */
	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Holds the current orientation until resetSensorToOrientation runs.
	 */
	public static void lockRotation(Activity activity) {
		TMLog.ed(Util.class, "lockRotation");
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/**
	 * Lets the sensor turn the screen again, within the orientations the publication allows.
	 */
	public static void resetSensorToOrientation(Activity activity) {
		TMLog.ed(Util.class, "resetSensorToOrientation");
		String orientations = TwixlReaderAndroidActivity.publicationsettings.getBothOrientations();
		if (orientations.equals("both")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else if (orientations.equals("portrait")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * Whether the point lies in the area, edges included; the area's height comes before its width.
	 */
	public static boolean tapAreaCheck(double x, double y, double left, double top, double height, double width) {
		// A point exactly on the right or bottom edge counts as inside. For example, (20, 10) lies
		// in an area at (0, 0) with height 10 and width 20.
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}
}
