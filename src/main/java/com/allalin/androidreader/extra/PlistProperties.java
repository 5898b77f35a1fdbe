/*
 * Parses the settings property list into a map of names to values, and offers typed getters that
 * read ReaderApplication.properties. load only returns its map and does not store it. A missing
 * key gives null from get, an empty string from getString and false from the boolean getters.
 */
package com.allalin.androidreader.extra;

import android.content.Context;
import android.util.Xml;

import com.allalin.androidreader.ReaderApplication;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: the property list assets/settings.plist, a dict of keys with string, real,
 * integer, true and false values, loaded once into ReaderApplication.properties.
 */
public class PlistProperties {

	public static final String SETTINGS_FILE = "settings.plist";

	public static Map<String, Object> load(Context context) {
		TMLog.ed(PlistProperties.class, "load");
		Map<String, Object> values = new HashMap<String, Object>();
		try {
			InputStream in = context.getAssets().open(SETTINGS_FILE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			String key = null;
			// Only start tags are acted on and the dict or plist nesting is ignored, so any nested
			// values land in the same flat map under the most recent key.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (tag.equals("key")) {
					// nextText reads up to the matching end tag, so the key's text is never seen
					// as a separate event. The key stays current until the next key tag.
					key = parser.nextText();
				} else if (tag.equals("true") || tag.equals("false")) {
					// true and false are empty elements, so the tag name is the value;
					// <key>showInteractiveElements</key><true/> stores Boolean.TRUE.
					values.put(key, tag.equals("true"));
				} else if (tag.equals("real") || tag.equals("integer")) {
					// Integers are stored as Double as well, so "3" becomes 3.0 and callers must
					// cast to Double.
					values.put(key, Double.valueOf(parser.nextText()));
				} else if (tag.equals("string")) {
					values.put(key, parser.nextText());
				}
			}
			in.close();
		} catch (Exception e) {
			// On any failure, such as a missing asset or a number that does not parse, the error
			// is logged and the entries parsed so far are returned.
			TMLog.e(PlistProperties.class, "Failed to read " + SETTINGS_FILE, e);
		}
		return values;
	}

	public static Object get(String key) {
		return ReaderApplication.properties.get(key);
	}

	public static String getAppVersion() {
		return (String) get("appVersion");
	}

	public static String getNavigationBarBackgroundColor() {
		return (String) get("navigationBarBackgroundColor");
	}

	public static String getNavigationBarForegroundColor() {
		return (String) get("navigationBarForegroundColor");
	}

	/**
	 * Boolean.TRUE.equals gives false for a missing key or a non-boolean value instead of
	 * throwing.
	 */
	public static boolean showInteractiveElements() {
		return Boolean.TRUE.equals(get("showInteractiveElements"));
	}

	public static String getServerUrl() {
		return (String) get("serverUrl");
	}

	public static String getAppKey() {
		return (String) get("appKey");
	}

	public static String getPublicKey() {
		return getString("publicKey");
	}

	public static boolean isEntitlementsRequired() {
		return Boolean.TRUE.equals(get("entitlementsRequired"));
	}

	public static String getProjectId() {
		return getString("projectId");
	}

	public static String getLocalyticsKey() {
		return getString("localyticsKey");
	}

	/** The push token is a runtime value, kept with the settings while the app runs. */
	public static String getPushToken() {
		return getString("pushToken");
	}

	public static void setPushToken(String token) {
		ReaderApplication.properties.put("pushToken", token);
	}

	/**
	 * Returns "" for a missing key; a value that is not a string fails the cast.
	 */
	private static String getString(String key) {
		Object value = get(key);
		return value == null ? "" : (String) value;
	}
}
