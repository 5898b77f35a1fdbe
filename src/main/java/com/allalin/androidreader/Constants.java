/*
 * Holds fixed names for the publication descriptor files, one default plus one per screen size,
 * gathers them in a list and holds a release-name string.
 */
package com.allalin.androidreader;

import java.util.Arrays;
import java.util.List;

public class Constants {
	public final static String iPadXml = "publication.xml";
	public final static String Android2560x1600Xml = "publication_2560x1600.xml";
	public final static String Android1280x800Xml = "publication_1280x800.xml";
	public final static String Android1024x600Xml = "publication_1024x600.xml";
	public final static String Android568x320Xml = "publication_568x320.xml";
	public final static String Android667x375Xml = "publication_667x375.xml";
	public final static String Android736x414Xml = "publication_736x414.xml";

	/**
	 * Arrays.asList returns a fixed-size list backed by the array, so callers can read entries but
	 * cannot add or remove any.
	 */
	public final static List<String> publicationXmls = Arrays.asList(iPadXml, Android2560x1600Xml, Android1280x800Xml, Android1024x600Xml, 
			Android568x320Xml, Android667x375Xml, Android736x414Xml);
	
	public static final String twixl_release_name = "Yamazaki";
}
