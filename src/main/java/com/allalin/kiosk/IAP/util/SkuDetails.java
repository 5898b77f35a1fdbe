package com.allalin.kiosk.IAP.util;

import org.json.JSONException;
import org.json.JSONObject;

/** What the billing service tells of a SKU, as its JSON: the SKU and its price, formatted for the store. */
public class SkuDetails {

	private String mSku;
	private String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// getString throws JSONException when productId is missing, so a SKU never comes back
		// without its id.
		mSku = o.getString("productId");
		// optString answers "" when the price is missing.
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
