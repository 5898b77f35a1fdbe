package com.allalin.kiosk.IAP.model;

import com.allalin.kiosk.IAP.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/** What the billing service answered to a query: the details of the SKUs it sells and the verified purchases. */
public class Inventory {

	/**
	 * Keyed by SKU; a second entry for the same SKU replaces the first.
	 */
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** null when the billing service has no details for the SKU. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/**
	 * Only SKUs added through addPurchase count; IabHelper adds only purchases whose signature
	 * verified.
	 */
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
