package com.allalin.kiosk.IAP.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store's small helpers: the SKUs to ask the billing service about, the entitlements token and
 * the device's id kept in the kiosk's preferences, and the addresses of the publisher's server.
 */
public class KioskUtil {

	private static final String PREFERENCES = "kiosk";
	private static final String ENTITLEMENTS_TOKEN = "entitlementsToken";
	private static final String DEVICE_UUID = "deviceUUID";

	/** The paid products: free ones need no price and no purchase. */
	public static ArrayList<String> skusFromProducts(Map<String, Product> products) {
		// Kept in the map's iteration order, so the order of the SKUs is whatever the map gives.
		ArrayList<String> skus = new ArrayList<String>();
		for (Product p : products.values()) {
			// Free products are left out because no price is asked for them.
			if (!p.isFree()) {
				skus.add(p.getIdentifier());
			}
		}
		return skus;
	}

	/** Last first, so that a caller counting down from the end can remove by index as it goes. */
	public static ArrayList<String> skusFromSubscriptions(List<Subscription> subscriptions) {
		ArrayList<String> skus = new ArrayList<String>();
		for (Subscription s : subscriptions) {
			skus.add(s.getIdentifier());
		}
		Collections.reverse(skus);
		return skus;
	}

	/**
	 * Products come first, then subscriptions last-first. A SKU found in both appears twice.
	 */
	public static ArrayList<String> skusFromProductsAndSubscriptions(Map<String, Product> products, List<Subscription> subscriptions) {
		ArrayList<String> skus = skusFromProducts(products);
		skus.addAll(skusFromSubscriptions(subscriptions));
		return skus;
	}

	public static HashSet<String> skusFromProductsAsSet(Map<String, Product> products) {
		// As a set, repeated identifiers count once.
		return new HashSet<String>(skusFromProducts(products));
	}

	public static String getEntitlementsToken(Context c) {
		// Answers "" when no token is stored; callers test for that with equals("").
		return preferences(c).getString(ENTITLEMENTS_TOKEN, "");
	}

	public static void setEntitlementsToken(Context c, String token) {
		preferences(c).edit().putString(ENTITLEMENTS_TOKEN, token).apply();
	}

	/**
	 * The key is removed rather than set to "", and the getter answers "" either way.
	 */
	public static void clearEntitlementsToken(Context c) {
		preferences(c).edit().remove(ENTITLEMENTS_TOKEN).apply();
	}

	/** Made on the first call and kept, so the server knows the device from run to run. */
	public static String getDeviceUUID(Context c) {
		String uuid = preferences(c).getString(DEVICE_UUID, "");
		// An empty string means no id was made yet. apply updates the in-memory preferences at
		// once, so the next call finds this id.
		if (uuid.equals("")) {
			uuid = UUID.randomUUID().toString();
			preferences(c).edit().putString(DEVICE_UUID, uuid).apply();
		}
		return uuid;
	}

	/** The day the app was first installed, as yyyy-MM-dd. */
	public static String getInstallDate(Context c) {
		long installed = 0;
		try {
			// If the package can't be found, installed stays 0 and the date of the epoch is
			// answered.
			installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			TMLog.e(KioskUtil.class, "Failed to read the install date", e);
		}
		// The date is formatted in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(installed));
	}

	/** The address of a call to the publisher's server: the app key, then the given names and values. */
	public static String serverUrl(String call, String... namesAndValues) {
		StringBuilder url = new StringBuilder(PlistProperties.getServerUrl() + "/" + call + "?appKey=" + encode(PlistProperties.getAppKey()));
		// Arguments are taken in name/value pairs, and a last name without a value is dropped.
		// Names go in as given and only values are encoded: ("entitlements", "token", "a b") gives
		// serverUrl/entitlements?appKey=K&token=a+b.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			url.append("&").append(namesAndValues[i]).append("=").append(encode(namesAndValues[i + 1]));
		}
		return url.toString();
	}

	/** Posts the JSON (no body when null) to the address and answers the HTTP status. */
	public static int post(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			if (json != null) {
				// The body is sent only when there is JSON; without setDoOutput, getOutputStream
				// refuses to open.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			// This sends the request if it hasn't gone yet. Error statuses such as 500 are
			// answered, not thrown; a failed connection throws IOException.
			return connection.getResponseCode();
		} finally {
			// Disconnects on every path, including an exception thrown while writing the body.
			connection.disconnect();
		}
	}

	private static String encode(String value) {
		try {
			// Every Java platform supports UTF-8, so the RuntimeException is not expected.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static SharedPreferences preferences(Context c) {
		// MODE_PRIVATE: only this app reads and writes the "kiosk" preferences.
		return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
