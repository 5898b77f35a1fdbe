// Stands in for the position in the purchase updates of Amazon's in-app purchasing (the SDK can't be
// had here).
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset();
}
