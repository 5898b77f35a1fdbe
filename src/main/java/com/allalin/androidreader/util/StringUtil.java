package com.allalin.androidreader.util;

import java.util.Locale;

public class StringUtil {

	/**
	 * Lower case, with every run of characters other than letters, digits and '_' made one '-'.
	 */
	public static String slug(String text) {
		// Locale.US keeps the lower-casing the same on every device locale. Example: " Hello,
		// World! " gives "hello-world-".
		return text.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_]+", "-");
	}

	public static boolean isInteger(String text) {
		try {
			// Also false for null, empty text, surrounding spaces and values outside the int
			// range.
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
