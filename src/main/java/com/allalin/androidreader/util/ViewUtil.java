/*
 * Gives views fresh ids through the platform's View.generateViewId.
 */
package com.allalin.androidreader.util;

import android.view.View;

public class ViewUtil {

	public static int getNextViewId() {
		return View.generateViewId();
	}
}
