package com.allalin.kiosk.IAP.util;

/**
 * The errors of the calls to the publisher's server, with the message the store shows for each.
 */
public class ErrorCodes {

	/**
	 * 0 isn't a code: the tasks use it for success, and here it would fall to the unknown message.
	 */
	public static final int NO_CONNECTION = 1;
	public static final int SERVER_ERROR = 2;
	public static final int INVALID_ANSWER = 3;
	public static final int NOT_FOUND = 4;

	public static String getMessage(int code) {
		switch (code) {
		case NO_CONNECTION:
			return "The server can't be reached";
		case SERVER_ERROR:
			return "The server answered with an error";
		case INVALID_ANSWER:
			return "The server's answer can't be read";
		case NOT_FOUND:
			return "The publication isn't on the server";
		default:
			return "Unknown error " + code;
		}
	}
}
