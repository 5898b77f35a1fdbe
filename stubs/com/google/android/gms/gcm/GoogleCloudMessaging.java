// Stands in for the push service's client (Google Cloud Messaging), which can't be had here.
// Registering answers a registration id of its own making for the sender; no push ever arrives
// through it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		// Only the first sender id is used here; GCM registers for all of them.
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
