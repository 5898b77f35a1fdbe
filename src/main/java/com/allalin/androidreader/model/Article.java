package com.allalin.androidreader.model;

import com.allalin.androidreader.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An article: its pages for landscape (page elements) and, when it has them, for portrait
 * (portraitpage elements).
 */
public class Article implements Serializable {
	private String name = "";
	private ArrayList<Page> landscapePages = new ArrayList<Page>();
	/**
	 * Left empty when the article has no portrait pages. Landscape pages then serve both
	 * orientations.
	 */
	private ArrayList<Page> portraitPages = new ArrayList<Page>();

	public String getName() {
		return name;
	}

	public ArrayList<Page> getLandscapePages() {
		return landscapePages;
	}

	public ArrayList<Page> getPortraitPages() {
		return portraitPages;
	}

	/**
	 * Number of pages shown in the current orientation.
	 */
	public int getPagescount() {
		// Read from the orientation at call time, so the count can change after a rotation.
		return Util.getCorrectPages(this).size();
	}
}
