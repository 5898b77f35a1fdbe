package com.allalin.androidreader.model;

import android.graphics.drawable.Drawable;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * One state of a multistate: its image (file), the image shown in fullscreen (full) and the
 * elements on it.
 */
public class State extends Layer {
	/**
	 * The parser fills these fields by reflection from XML attributes of the same names. file and
	 * full stay empty when the XML omits them.
	 */
	private String name;
	private String file = "";
	private String full = "";

	public String getName() {
		return name;
	}

	public String getFile() {
		return file;
	}

	public String getFull() {
		return full;
	}

	/**
	 * page is the 0-based PDF page; width and height are in XML pixels and scaled here, as for
	 * page images.
	 */
	public Drawable getImage(int page, double width, double height, boolean fit) {
		TMLog.ed(getClass(), "getImage");
		return loadDrawable(file, page, width, height, fit);
	}

	public Drawable getFullImage(int page, double width, double height, boolean fit) {
		TMLog.ed(getClass(), "getFullImage");
		return loadDrawable(full, page, width, height, fit);
	}

	/**
	 * Magazine apps read images from the bundled assets; anything else, PDF pages included, is
	 * resolved through FileLocator.
	 */
	private Drawable loadDrawable(String url, int page, double width, double height, boolean fit) {
		// A .pdf source is never read from the assets. It always goes through FileLocator with the
		// page and size, even in magazine apps.
		if (ReaderApplication.appType == Publication.Type.magazine && !url.endsWith(".pdf")) {
			try {
				InputStream in = ReaderApplication.getAppContext().getAssets().open("magazine/" + url);
				Drawable drawable = Drawable.createFromStream(in, url);
				in.close();
				return drawable;
			} catch (IOException e) {
				TMLog.e(getClass(), "Failed to open state image " + url, e);
				// Null when the asset cannot be opened or read.
				return null;
			}
		}
		// Example: with scale 2, a 300x200 state asks FileLocator for 600x400.
		return Drawable.createFromPath(FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, page, width * ReaderApplication.scale,
				height * ReaderApplication.scale, fit).getPath());
	}
}
