// Stands in for the Localytics analytics library, which can't be had here. It keeps what it is
// told for push and sends nothing.
package com.localytics.android;

public class Localytics {

	private static String pushSenderId;
	private static String pushRegistrationId;

	/**
	 * Only stores the id; Localytics itself also starts push registration.
	 */
	public static void registerPush(String senderId) {
		pushSenderId = senderId;
	}

	public static void setPushRegistrationId(String registrationId) {
		pushRegistrationId = registrationId;
	}
}
