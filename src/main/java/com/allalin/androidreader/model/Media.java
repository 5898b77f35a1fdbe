package com.allalin.androidreader.model;

/**
 * What movies and sounds share: the file or address played, delay in seconds before it starts,
 * and the id that tells one from another (-1 for "none").
 */
public abstract class Media extends Frame {
	private int id = -1;
	private String url = "";
	private String analyticsName = "";
	/**
	 * A delay of 0 starts the media at once.
	 */
	private double delay;
	private boolean loop;

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public double getDelay() {
		return delay;
	}

	public boolean isLoop() {
		return loop;
	}
}
