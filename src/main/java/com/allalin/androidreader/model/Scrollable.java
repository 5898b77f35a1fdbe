/*
 * Holds a scrollable's frame, its content image and where that content lies, its paging, zooming
 * and scrollbar switches, and its own lists of buttons, movies, sounds and web viewers. These
 * lists are kept here rather than inherited from Layer.
 */
package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * A frame scrolling over a larger content image (file); contentX/Y/W/H place that content in XML
 * pixels and fullVisibleScale scales the nested movies.
 */
public class Scrollable extends Frame {
	private String file = "";
	/**
	 * These are XML pixels; getScaledContentW and getScaledContentH turn them into screen pixels
	 * through Frame.scaled. For example, 1000 at scale 1.5 gives 1500.
	 */
	private double contentX, contentY, contentW, contentH;
	/**
	 * The default 1 leaves nested movies at their own size.
	 */
	private float fullVisibleScale = 1;
	private boolean enablePaging;
	private boolean enableZooming;
	private boolean showScrollbars;
	/**
	 * Each list starts empty, and its getter returns the live list.
	 */
	private ArrayList<TMButton> buttons = new ArrayList<TMButton>();
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();

	public String getFile() {
		return file;
	}

	public double getContentX() {
		return contentX;
	}

	public double getContentY() {
		return contentY;
	}

	public double getContentW() {
		return contentW;
	}

	public double getContentH() {
		return contentH;
	}

	public int getScaledContentW() {
		return scaled(contentW);
	}

	public int getScaledContentH() {
		return scaled(contentH);
	}

	public float getFullVisibleScale() {
		return fullVisibleScale;
	}

	public boolean isEnablePaging() {
		return enablePaging;
	}

	public boolean isEnableZooming() {
		return enableZooming;
	}

	public boolean isShowScrollbars() {
		return showScrollbars;
	}

	public ArrayList<TMButton> getButtons() {
		return buttons;
	}

	public ArrayList<Movie> getMovies() {
		return movies;
	}

	public ArrayList<Sound> getSounds() {
		return sounds;
	}

	public ArrayList<Webviewer> getWebviewers() {
		return webviewers;
	}
}
