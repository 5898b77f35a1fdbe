package com.allalin.androidreader.model;

/**
 * Frames played in file name order from the folder basepath, framerate frames per second.
 */
public class ImageSequence extends Frame {
	private String basepath = "";
	/**
	 * When no rate is given, 12 frames per second means about 83 ms per frame.
	 */
	private double framerate = 12;
	private boolean loop;

	public String getBasepath() {
		return basepath;
	}

	public double getFramerate() {
		return framerate;
	}

	public boolean isLoop() {
		return loop;
	}
}
