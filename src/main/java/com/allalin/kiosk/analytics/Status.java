package com.allalin.kiosk.analytics;

/**
 * Where an analytics row is on its way to the server: NEW waits, BUSY is being sent, DONE was
 * taken (and is deleted rather than stored).
 */
public enum Status {
	/**
	 * These numbers are what the status column holds; the provider's queries and raw selections
	 * like "status = 0" depend on them.
	 */
	NEW(0), BUSY(1), DONE(2);

	private final int dbValue;

	Status(int dbValue) {
		this.dbValue = dbValue;
	}

	public int dbValue() {
		return dbValue;
	}
}
