package com.allalin.androidreader.model;

/**
 * A movie frame. A new Movie has id -1 and stands for "no movie".
 */
public class Movie extends Media {
	/**
	 * All options are false unless set.
	 */
	private boolean autoplay;
	private boolean playFullscreen;
	private boolean showControls;
	private boolean returnToPosterFrame;

	public boolean isAutoplay() {
		return autoplay;
	}

	public boolean isPlayFullscreen() {
		return playFullscreen;
	}

	public boolean isShowControls() {
		return showControls;
	}

	public boolean isReturnToPosterFrame() {
		return returnToPosterFrame;
	}
}
