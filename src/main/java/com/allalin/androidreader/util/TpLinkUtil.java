package com.allalin.androidreader.util;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Page links inside the publication: tp-pagelink://article/page and navto://article#page.
 */
public class TpLinkUtil {

	/**
	 * Returns true when the url is a page link, which the activity then follows.
	 */
	public static boolean tpLinkDetect(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(TpLinkUtil.class, "tpLinkDetect");
		// The prefixes are case-sensitive. Any other url returns false for the caller to handle.
		if (url.startsWith("tp-pagelink://") || url.startsWith("navto://")) {
			activity.checkForTpPagelink(url);
			return true;
		}
		return false;
	}
}
