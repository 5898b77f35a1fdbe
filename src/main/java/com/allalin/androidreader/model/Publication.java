/*
 * Holds the settings of the publication element. The field initialisers are the defaults, and
 * validPublication is the only field with a setter.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * Settings of the publication element. validPublication is set once a publication XML has been
 * parsed, not read from it.
 */
public class Publication implements Serializable {

	public enum Type {
		/**
		 * ReaderApplication.appType holds one of these; TMFile checks it against magazine to
		 * choose asset urls.
		 */
		single, magazine, kiosk, preview, library
	}

	private String readingStyle = "left-to-right";
	private String edition = "";
	/**
	 * Util.resetSensorToOrientation reads this value. "both" and "portrait" pick their own sensor
	 * modes, and any other value, the empty default included, gives sensor landscape.
	 */
	private String bothOrientations = "";
	private String backgroundMusic = "";
	private int publisherBuild;
	private boolean showStatusBar;
	private boolean scrollEnabled = true;
	private boolean scrubber = true;
	private boolean horizontalOnly;
	private boolean validPublication;

	public String getReadingStyle() {
		return readingStyle;
	}

	public String getEdition() {
		return edition;
	}

	public String getBothOrientations() {
		return bothOrientations;
	}

	public String getBackgroundMusic() {
		return backgroundMusic;
	}

	public int getPublisherBuild() {
		return publisherBuild;
	}

	public boolean isShowStatusBar() {
		return showStatusBar;
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public boolean isScrubber() {
		return scrubber;
	}

	public boolean isHorizontalOnly() {
		return horizontalOnly;
	}

	public boolean isValidPublication() {
		return validPublication;
	}

	public void setValidPublication(boolean validPublication) {
		this.validPublication = validPublication;
	}
}
