// Stand-in for the PlugPDF renderer's exceptions (the renderer can't be had here).
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends Exception {

	public PlugPDFException(String message) {
		super(message);
	}

	public static class InvalidLicense extends PlugPDFException {
		public InvalidLicense(String message) {
			super(message);
		}
	}
}
