package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * One page of an article: its image or PDF (full), the PDF page number starting at 1, its size in
 * XML pixels and its interactive elements.
 */
public class Page extends Layer {
	/**
	 * full is empty when the page has no image.
	 */
	private String full = "";
	/**
	 * A string, not a number. The default "1" is the first PDF page.
	 */
	private String number = "1";
	/**
	 * Both are 0 when not set.
	 */
	private double width, height;
	private boolean longPage;
	private ArrayList<ImageSequence> imagessequences = new ArrayList<ImageSequence>();
	private ArrayList<Scrollable> scrollables = new ArrayList<Scrollable>();
	private ArrayList<Multistate> multistates = new ArrayList<Multistate>();

	public String getFull() {
		return full;
	}

	public String getNumber() {
		return number;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public boolean isLongPage() {
		return longPage;
	}

	public ArrayList<ImageSequence> getImagessequences() {
		return imagessequences;
	}

	public ArrayList<Scrollable> getScrollables() {
		return scrollables;
	}

	public ArrayList<Multistate> getMultistates() {
		return multistates;
	}
}
