package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.net.HttpURLConnection;

/**
 * Sends a subscription's purchase (the JSON the billing service signed) to the publisher's server
 * for this device; from then on the server answers the device's inventory with the subscription's
 * products unlocked. The result tells whether the server took it.
 */
public class SubscriptionTask extends AsyncTask<Void, Void, Boolean> {

	private String mUrl;
	private String mOriginalJson;

	public SubscriptionTask(Context c, Subscription s, String originalJson) {
		// Built at construction, so the device id is read on the calling thread and not in the
		// background.
		mUrl = KioskUtil.serverUrl("subscription", "device", KioskUtil.getDeviceUUID(c), "subscription", s.getIdentifier());
		mOriginalJson = originalJson;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		TMLog.ed(getClass(), "doInBackground");
		try {
			// The body is the purchase JSON exactly as the billing service signed it.
			int status = KioskUtil.post(mUrl, mOriginalJson);
			if (status != HttpURLConnection.HTTP_OK) {
				TMLog.e(getClass(), "The server refused the subscription, HTTP " + status);
			}
			// Only 200 counts; the caller gets true or false, not the status.
			return status == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			TMLog.e(getClass(), "Sending the subscription failed", e);
			return false;
		}
	}
}
