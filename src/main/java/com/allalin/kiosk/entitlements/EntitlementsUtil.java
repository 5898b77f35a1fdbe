package com.allalin.kiosk.entitlements;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.KioskUtil;

/**
 * Addresses of the publisher's entitlements service.
 */
public class EntitlementsUtil {

	/**
	 * The server's address for an entitlements action, with the app key and one named value, for
	 * example serverUrl/entitlements?appKey=K&action=signin_form&token=T.
	 */
	public static String urlForAction(String action, String key, String value) {
		TMLog.ed(EntitlementsUtil.class, "urlForAction");
		// The key name goes in as given and only the values are encoded, so key must already be
		// fit for a URL.
		return KioskUtil.serverUrl("entitlements", "action", action, key, value);
	}
}
