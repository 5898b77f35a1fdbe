package com.allalin.androidreader.model;

/**
 * One entry of the JSON article list: the title the table of contents shows.
 */
public class JsonArticle {
	private String title;

	public JsonArticle(String title) {
		// The title is kept as passed in; nothing here checks it.
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
