package com.allalin.kiosk.IAP.model;

import org.json.JSONObject;

/**
 * A subscription the store offers, as the publisher's server lists it in the inventory; buying it
 * unlocks the products the server ties to it.
 */
public class Subscription {

	public String identifier;
	public String title;

	public Subscription(JSONObject json) {
		// Missing keys leave empty strings; the identifier is what SubscriptionTask sends to the
		// server.
		identifier = json.optString("identifier");
		title = json.optString("title");
	}

	public String getIdentifier() {
		return identifier;
	}
}
