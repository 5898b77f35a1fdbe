package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.KioskActivity;

import java.io.IOException;

/**
 * The launcher: opens the store when the settings' appType is kiosk, else the reader on the
 * publication in assets/magazine/ when the app ships one, else on the single publication in the
 * app's folder.
 */
public class LandingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");

		// With no "appType" setting the cast gives null, equalsIgnoreCase returns false and the
		// reader opens.
		if ("kiosk".equalsIgnoreCase((String) PlistProperties.get("appType"))) {
			startActivity(new Intent(this, KioskActivity.class));
			finish();
			return;
		}

		String appType = "single";
		try {
			// An empty or absent assets/magazine folder leaves appType as "single".
			String[] magazine = getAssets().list("magazine");
			if (magazine != null && magazine.length > 0) {
				appType = "magazine";
			}
		} catch (IOException e) {
			// If the assets can't be listed, the reader still opens, as "single".
			TMLog.e(getClass(), "Failed to list the assets", e);
		}

		Intent intent = new Intent(this, TwixlReaderAndroidActivity.class);
		intent.putExtra("appType", appType);
		startActivity(intent);
		// Finishing keeps this blank launcher off the back stack.
		finish();
	}
}
