package com.allalin.androidreader.model;

/**
 * A web view on the page showing url (a web address or a file of the publication).
 */
public class Webviewer extends Frame {
	/**
	 * Set from the url attribute. It stays empty when the XML gives none.
	 */
	private String url = "";

	public String getUrl() {
		return url;
	}
}
