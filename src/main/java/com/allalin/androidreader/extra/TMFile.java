package com.allalin.androidreader.extra;

import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

/**
 * Turns the urls of links, web viewers and images of the publication into urls that a web view or
 * the ImageLoader can load.
 */
public class TMFile {

	/**
	 * A url with a scheme (http:, mailto:, tel:, file: ...) stays as it is. A url relative to the
	 * publication becomes a file url: in the bundled assets for a magazine, else the file that
	 * FileLocator finds. A query or fragment stays on the end, e.g. "html/a.html#top".
	 */
	public static String getWebviewUrl(String url) {
		TMLog.ed(TMFile.class, "getWebviewUrl");
		// Anything with a "name:" prefix counts as having a scheme, so "html/a.html" is relative
		// and "tel:1" is kept as is.
		if (Uri.parse(url).getScheme() != null) {
			return url;
		}
		if (ReaderApplication.appType == Publication.Type.magazine) {
			return "file:///android_asset/magazine/" + url;
		}
		return "file://" + FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, 0, 0, 0, false).getAbsolutePath();
	}

	/**
	 * The ImageLoader url of an image of the publication, as PageImageView builds it: from the
	 * assets for a magazine, else the located file; a PDF is rendered at width x height with a
	 * transparent background, as these images lie over the page.
	 */
	public static String getImageUrl(String file, double width, double height) {
		// A PDF goes to FileLocator even in a magazine, because it has to be rendered at width x
		// height.
		if (ReaderApplication.appType == Publication.Type.magazine && !file.endsWith(".pdf")) {
			return "assets://magazine/" + file;
		}
		return "file:///" + FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, 0, width, height, true).toString();
	}
}
