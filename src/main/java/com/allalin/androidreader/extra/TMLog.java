/*
 * Sends each message to logcat under the caller's simple class name. Except for ed, each call also
 * appends a "level/Class: message" line to a shared in-memory buffer. flush appends the buffer to
 * the file in the app's external files directory and then empties it. Both buffer methods are
 * synchronized, so lines from different threads do not interleave.
 */
package com.allalin.androidreader.extra;

import android.content.Context;
import android.util.Log;

import com.allalin.androidreader.ReaderApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs to logcat and keeps every entry but method entries for the log file that a problem report
 * attaches; flush() appends the kept entries to that file.
 */
public class TMLog {

	public static final String LOG_FILE = "twixl-publisher.log";
	private static final StringBuilder pending = new StringBuilder();

	/**
	 * Method-entry traces go to logcat at debug level only, prefixed "-> ", and are never
	 * buffered.
	 */
	public static void ed(Class<?> c, String method) {
		Log.d(c.getSimpleName(), "-> " + method);
	}

	public static void d(Class<?> c, String message) {
		Log.d(c.getSimpleName(), message);
		keep("D", c, message);
	}

	public static void i(Class<?> c, String message) {
		Log.i(c.getSimpleName(), message);
		keep("I", c, message);
	}

	public static void w(Class<?> c, String message) {
		Log.w(c.getSimpleName(), message);
		keep("W", c, message);
	}

	public static void e(Class<?> c, String message) {
		Log.e(c.getSimpleName(), message);
		keep("E", c, message);
	}

	public static void e(Class<?> c, String message, Throwable t) {
		Log.e(c.getSimpleName(), message, t);
		// The stack trace text follows the message in the same buffered entry.
		keep("E", c, message + " " + Log.getStackTraceString(t));
	}

	public static void e(Class<?> c, Throwable t) {
		e(c, String.valueOf(t), t);
	}

	private static synchronized void keep(String level, Class<?> c, String message) {
		pending.append(level).append('/').append(c.getSimpleName()).append(": ").append(message).append('\n');
	}

	public static synchronized void flush() {
		Context context = ReaderApplication.getAppContext();
		// Without an application context, or with nothing pending, flush returns and the entries
		// stay buffered.
		if (context == null || pending.length() == 0) {
			return;
		}
		try {
			// The writer opens in append mode, so entries from earlier flushes stay in the file.
			FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), LOG_FILE), true);
			writer.write(pending.toString());
			writer.close();
			// The buffer is cleared only after a successful write, so entries are kept for the
			// next flush after an IOException.
			pending.setLength(0);
		} catch (IOException e) {
			Log.e(TMLog.class.getSimpleName(), "Failed to write the log file", e);
		}
	}
}
