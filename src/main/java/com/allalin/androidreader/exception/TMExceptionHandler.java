/*
 * Installs itself as the process-wide default uncaught exception handler, keeping the handler that
 * was there before. On a crash it logs the exception, flushes TMLog to the log file, then passes
 * the exception to that earlier handler.
 */
package com.allalin.androidreader.exception;

import com.allalin.androidreader.extra.TMLog;

/**
 * Writes an uncaught exception to the log file before the default handler ends the app.
 */
public class TMExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String name;
	private final Thread.UncaughtExceptionHandler previous;

	private TMExceptionHandler(String name, Thread.UncaughtExceptionHandler previous) {
		this.name = name;
		this.previous = previous;
	}

	public static void init(String name) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check a second init would wrap the handler in itself and log each crash
		// twice.
		if (!(current instanceof TMExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new TMExceptionHandler(name, current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		TMLog.e(getClass(), "Uncaught exception in " + name + " (" + thread.getName() + ")", ex);
		TMLog.flush();
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
