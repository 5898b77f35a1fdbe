package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands mail, phone and browser links to the apps of the device.
 */
public class ActivityLauncher {

	public static void launchMail(Activity activity, String url) {
		TMLog.ed(ActivityLauncher.class, "launchMail");
		// When no app handles the intent, startActivity throws ActivityNotFoundException to the
		// caller.
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
	}

	/**
	 * callto: links are dialled as tel: links, the scheme the dialler knows.
	 */
	public static void launchCall(Activity activity, String url) {
		TMLog.ed(ActivityLauncher.class, "launchCall");
		// Only a leading "callto:" is replaced, e.g. "callto:123" becomes "tel:123". ACTION_DIAL
		// opens the dialler without placing the call.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url.replaceFirst("^callto:", "tel:"))));
	}

	public static void launchBrowser(Activity activity, String url) {
		TMLog.ed(ActivityLauncher.class, "launchBrowser");
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
