package com.allalin.kiosk.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.net.HttpURLConnection;

/**
 * Posts one analytics batch (the request JSON) to the publisher's server at serverUrl/analytics,
 * with the app key as a query parameter; the result tells whether the server took it (HTTP 200).
 * The context is not used: the address and the key come from the settings.
 */
public class AnalyticsApiCall extends AsyncTask<String, Void, Boolean> {

	public AnalyticsApiCall(Context context) {
	}

	@Override
	protected Boolean doInBackground(String... requestJson) {
		TMLog.ed(getClass(), "doInBackground");
		try {
			// Only the first argument is sent. Any status but 200 (even another 2xx) and any
			// exception answer false.
			return KioskUtil.post(KioskUtil.serverUrl("analytics"), requestJson[0]) == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			TMLog.e(getClass(), "Sending analytics failed", e);
			return false;
		}
	}
}
