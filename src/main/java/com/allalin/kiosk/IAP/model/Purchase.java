package com.allalin.kiosk.IAP.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the billing service reports, from the JSON it signed: the SKU bought and the token that
 * consumes it. The original JSON is what the publisher's server is sent for a subscription.
 */
public class Purchase {

	private String mOriginalJson;
	private String mSku;
	private String mToken;

	public Purchase(String originalJson) throws JSONException {
		// Kept exactly as given, since it is what gets sent on to the publisher's server.
		mOriginalJson = originalJson;
		JSONObject o = new JSONObject(originalJson);
		// productId is required, so without it the constructor throws; a missing purchaseToken
		// only leaves the token empty.
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
