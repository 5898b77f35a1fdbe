package com.allalin.androidreader.util;

import com.allalin.androidreader.Constants;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chooses which of the publication XMLs, one per screen size, the reader opens.
 */
public class PublicationUtil {

	/**
	 * The order matters only for ties, since Collections.min keeps the first of equal elements.
	 */
	public enum XmlTypes {
		IPAD(Constants.iPadXml, 1024, 768, false),
		ANDROID_2560x1600(Constants.Android2560x1600Xml, 2560, 1600, false),
		ANDROID_1280x800(Constants.Android1280x800Xml, 1280, 800, false),
		ANDROID_1024x600(Constants.Android1024x600Xml, 1024, 600, false),
		ANDROID_568x320(Constants.Android568x320Xml, 568, 320, true),
		ANDROID_667x375(Constants.Android667x375Xml, 667, 375, true),
		ANDROID_736x414(Constants.Android736x414Xml, 736, 414, true);

		private final String filename;
		private final int width;
		private final int height;
		private final boolean phone;

		XmlTypes(String filename, int width, int height, boolean phone) {
			this.filename = filename;
			this.width = width;
			this.height = height;
			this.phone = phone;
		}

		public String filename() {
			return filename;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public String getName() {
			return width + "x" + height;
		}

		public boolean isPhone() {
			return phone;
		}
	}

	/**
	 * The XMLs are laid out landscape, so they are compared with the screen's long side over its
	 * short side: the closest aspect ratio wins (least letterboxing), then the width closest to the
	 * long side. Null for an empty list.
	 */
	public static XmlTypes determineBestFitPublicationXml(List<XmlTypes> types) {
		TMLog.ed(PublicationUtil.class, "determineBestFitPublicationXml");
		if (types.isEmpty()) {
			return null;
		}
		// Example: a 1536x2048 screen gives longSide 2048 and ratio 1.333, which matches 1024x768
		// exactly. A 1280x800 screen gives ratio 1.6: 2560x1600 and 1280x800 tie, and 1280x800
		// wins as its width is closer.
		final double longSide = Math.max(ReaderApplication.width, ReaderApplication.height);
		final double ratio = longSide / Math.min(ReaderApplication.width, ReaderApplication.height);
		return Collections.min(types, Comparator.comparingDouble((XmlTypes type) -> Math.abs((double) type.width / type.height - ratio))
				.thenComparingDouble(type -> Math.abs(type.width - longSide)));
	}

	/**
	 * Picks the best fit among the XMLs present (in assets/magazine/ for magazine apps, else
	 * through FileLocator) and gives the reader its file name and size; with none present both
	 * stay as they were.
	 */
	public static void setCorrectXmlAndDimension() {
		TMLog.ed(PublicationUtil.class, "setCorrectXmlAndDimension");
		TwixlReaderAndroidActivity activity = ReaderApplication.readeractivity;
		List<XmlTypes> present = new ArrayList<XmlTypes>();
		List<String> assets = new ArrayList<String>();
		if (ReaderApplication.appType == Publication.Type.magazine) {
			try {
				// If listing fails, assets stays empty, no XML counts as present, and the method
				// returns early.
				assets = Arrays.asList(activity.getAssets().list("magazine"));
			} catch (IOException e) {
				TMLog.e(PublicationUtil.class, "Failed to list the magazine assets", e);
			}
		}
		for (XmlTypes type : XmlTypes.values()) {
			// Names must match the asset names exactly, case included.
			if (ReaderApplication.appType == Publication.Type.magazine ? assets.contains(type.filename)
					: FileLocator.getPathForUrl(type.filename, activity, 0, 0, 0, false).exists()) {
				present.add(type);
			}
		}
		XmlTypes bestFit = determineBestFitPublicationXml(present);
		if (bestFit == null) {
			TMLog.w(PublicationUtil.class, "No publication XML found");
			return;
		}
		TwixlReaderAndroidActivity.publicationFilename = bestFit.filename;
		// The dimensions are the XML's layout size, not the screen's.
		activity.setDimensions(bestFit.width, bestFit.height);
	}

	/**
	 * The type of the XML the reader opens, or null when its name is not a known one.
	 */
	public static XmlTypes getPublicationXmlType() {
		// A null publicationFilename matches no type and gives null.
		for (XmlTypes type : XmlTypes.values()) {
			if (type.filename.equals(TwixlReaderAndroidActivity.publicationFilename)) {
				return type;
			}
		}
		return null;
	}
}
