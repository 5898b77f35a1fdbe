package com.allalin.androidreader.model;

/**
 * A sound tap area; auto starts it with the page.
 */
public class Sound extends Media {
	/**
	 * Set by PublicationParsingTask from the attribute named auto, so the field name is the XML
	 * attribute name.
	 */
	private boolean auto;

	public boolean isAuto() {
		return auto;
	}
}
