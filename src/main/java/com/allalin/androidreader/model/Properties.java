/*
 * Typed getters over the loaded settings, each reading one key through PlistProperties.get.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * The reader's view of the settings that PlistProperties loads.
 */
public class Properties {

	public boolean getAllowAppRating() {
		// A missing or non-boolean value reads as false.
		return Boolean.TRUE.equals(PlistProperties.get("allowAppRating"));
	}

	public String getAppType() {
		return (String) PlistProperties.get("appType");
	}

	public String getProductEdition() {
		return (String) PlistProperties.get("productEdition");
	}

	public String getScrollerBackground() {
		return (String) PlistProperties.get("scrollerBackground");
	}

	public double getScrubberTimout() {
		// Unboxing throws NullPointerException when the key is missing. The value must be a real
		// or integer entry, which the loader stores as a Double.
		return (Double) PlistProperties.get("scrubberTimeout");
	}
}
