/*
 * Holds the button, movie, sound and web viewer lists that Page inherits. Each list starts empty,
 * and each getter returns the live list, so changes made through it change the layer.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The elements that pages and multistate states both carry.
 */
public abstract class Layer implements Serializable {
	private ArrayList<TMButton> buttons = new ArrayList<TMButton>();
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();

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
