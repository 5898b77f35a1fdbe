package com.allalin.androidreader.model;

import com.allalin.androidreader.ReaderApplication;

import java.io.Serializable;

/**
 * Position and size of a page element in XML pixels (attributes x, y, w, h); the scaled getters
 * give screen pixels.
 */
public abstract class Frame implements Serializable {
	private double x, y, w, h;

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getW() {
		return w;
	}

	public double getH() {
		return h;
	}

	public int getScaledX() {
		return scaled(x);
	}

	public int getScaledY() {
		return scaled(y);
	}

	public int getScaledW() {
		return scaled(w);
	}

	public int getScaledH() {
		return scaled(h);
	}

	/**
	 * Each value is rounded on its own, e.g. scale 1.5 turns x 101 into 152. A scaled x plus a
	 * scaled w can therefore differ by one from the scaled right edge.
	 */
	static int scaled(double value) {
		return (int) Math.round(value * ReaderApplication.scale);
	}
}
