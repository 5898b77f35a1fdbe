package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * What a button does, by type: "url" opens url (page links, web, mail, phone, PDF); the other
 * types (nextState, previousState, startStopState, playMovie, playSound, nextPage, previousPage,
 * firstPage, lastPage, webOverlay) work on the multistate, movie or sound whose id is target;
 * loop lets a state step wrap at the ends.
 */
public class Action implements Serializable {
	/**
	 * type and url default to "", never null, so string tests on them need no null check.
	 */
	private String type = "";
	private String url = "";
	private int target;
	private boolean loop;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getTarget() {
		return target;
	}

	public boolean isLoop() {
		return loop;
	}
}
