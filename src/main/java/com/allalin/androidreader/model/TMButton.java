package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * A tap area with an optional image (normal) and the image shown while toggled (highlighted); a
 * tap runs its actions in order.
 */
public class TMButton extends Frame {
	private String normal = "";
	private String highlighted = "";
	/**
	 * Filled by the parser from nested action elements in document order, which is the order a tap
	 * runs them.
	 */
	private ArrayList<Action> actions = new ArrayList<Action>();

	public String getNormal() {
		return normal;
	}

	public String getHighlighted() {
		return highlighted;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}
}
