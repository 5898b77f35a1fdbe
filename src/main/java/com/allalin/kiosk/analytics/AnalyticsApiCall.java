package com.allalin.kiosk.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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
		HttpURLConnection connection = null;
		try {
			URL url = new URL(PlistProperties.getServerUrl() + "/analytics?appKey="
					+ URLEncoder.encode(PlistProperties.getAppKey(), "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(requestJson[0].getBytes("UTF-8"));
			out.close();
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			TMLog.e(getClass(), "Sending analytics failed", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
