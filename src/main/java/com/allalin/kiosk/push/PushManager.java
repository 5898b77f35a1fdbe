package com.allalin.kiosk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.io.IOException;

public class PushManager {

	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	final public static String PROPERTY_REG_ID = "registration_id";
	/**
	 * 1000 * 3600 * 24 * 7 = 604800000 ms.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 days
	public static String mDeviceUUID;
	
	private static GoogleCloudMessaging gcm;

	/**
	 * Does nothing without an app key. A stored token is reused, otherwise registration runs in
	 * the background.
	 */
	public static void initPush(Context c, String deviceUUID) {
		
		if(!(PlistProperties.getAppKey() == null || PlistProperties.getAppKey().equalsIgnoreCase(""))) {
			mDeviceUUID = deviceUUID;
			
			PlistProperties.setPushToken(getRegistrationId(c));
			
			// Registration is asynchronous, so the token is still empty on the lines below during
			// this call; the background task sends it when it ends.
			if(PlistProperties.getPushToken().length() == 0) {
				registerBackground(c);
			}
			
			// Set after registerBackground starts, but the background task creates its own
			// instance if this field is still null.
			gcm =  GoogleCloudMessaging.getInstance(c);
			
			if(PlistProperties.getPushToken().equals("") == false) {
				//Sent to backend
				RegisterDeviceTask sendRegId = new RegisterDeviceTask(PlistProperties.getPushToken(), deviceUUID, KioskUtil.getInstallDate(c), c, false);
				sendRegId.execute();
			}
			
			if(!PlistProperties.getLocalyticsKey().isEmpty()) {
				Localytics.registerPush(PlistProperties.getProjectId());
				Localytics.setPushRegistrationId(getRegistrationId(c));
			}
		}else {
			TMLog.e(PushManager.class, "No app key was found, don't enable push.");
		}
	}
	
	/**
	 * Gets the current registration id for application on GCM service,
	 * if there is one.
	 *
	 * @return registration id, or empty string if there is none, the app
	 *         version changed or the registration has expired.
	 */
	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			return "";
		}
		// check if app was updated; if so, it must clear registration id
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		if (PushManager.isRegistrationExpired(context)) {
			return "";
		}
		// everything is ok
		return registrationId;
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration id, app versionCode, and expiration time in the application's shared preferences.
	 */
	private static void registerBackground(final Context context) {
		AsyncTask<Void, Void, Void> register_task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if(!PlistProperties.getProjectId().isEmpty()) {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(context);
						}
						// This blocking network call is allowed here because it runs off the main
						// thread.
						PlistProperties.setPushToken(gcm.register(PlistProperties.getProjectId()));
	
						// Persist the regID - no need to register again.
						setRegistrationId(context, PlistProperties.getPushToken());
					}
				} catch (IOException ex) {
					TMLog.e(this.getClass(), "Failed to register for push notifications", ex);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(PlistProperties.getPushToken().length() > 0) {
					new RegisterDeviceTask(PlistProperties.getPushToken(), mDeviceUUID, KioskUtil.getInstallDate(context), context, false).execute();
					if(!PlistProperties.getLocalyticsKey().isEmpty()) Localytics.setPushRegistrationId(PlistProperties.getPushToken());
				}
			}
		};
		
		register_task.execute();
	}
	
	/**
	 * Sets the registration id and expiration time in the application's shared
	 * preferences.
	 */
	private static void setRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// The token is treated as stale 7 days after it is stored, for example 1000000 + 604800000
		// = 605800000.
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		editor.apply();
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Returns {@code true} if the registration token needs to be refreshed.
	 */
	private static boolean isRegistrationExpired(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		return System.currentTimeMillis() > expirationTime;
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(PushManager.class.getSimpleName(), Context.MODE_PRIVATE);
	}
}
