package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.net.HttpURLConnection;

/**
 * Tells the publisher's server the device's push token, with the device's id, its install date and
 * the app key, so the server can send pushes to it. The result tells whether the server took it;
 * only when showResult is set does the user see it, in a toast.
 */
public class RegisterDeviceTask extends AsyncTask<Void, Void, Boolean> {

	private String mToken;
	private String mDeviceUUID;
	private String mInstallDate;
	private Context mContext;
	private boolean mShowResult;

	public RegisterDeviceTask(String token, String deviceUUID, String installDate, Context c, boolean showResult) {
		mToken = token;
		mDeviceUUID = deviceUUID;
		mInstallDate = installDate;
		mContext = c;
		mShowResult = showResult;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		TMLog.ed(getClass(), "doInBackground");
		try {
			// Token, device id and install date go in the URL's query.
			int status = KioskUtil.post(KioskUtil.serverUrl("device", "token", mToken, "device", mDeviceUUID,
					"installDate", mInstallDate), null);
			if (status != HttpURLConnection.HTTP_OK) {
				TMLog.e(getClass(), "The server refused the device: " + status);
				return false;
			}
			return true;
		} catch (Exception e) {
			TMLog.e(getClass(), "Registering the device failed", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean registered) {
		// Without showResult a failure reaches only the log.
		if (mShowResult) {
			Toast.makeText(mContext, registered ? "The device is registered for notifications." : "The device could not be registered for notifications.",
					Toast.LENGTH_LONG).show();
		}
	}
}
