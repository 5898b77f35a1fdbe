// Stands in for a receipt of Amazon's in-app purchasing (the SDK can't be had here): an entitlement
// to one item.
package com.amazon.inapp.purchasing;

public class Receipt {

	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		// This is always ENTITLED here, where Amazon's also reports CONSUMABLE and SUBSCRIPTION.
		return Item.ItemType.ENTITLED;
	}

	/** Entitlements have no subscription period. */
	public String getSubscriptionPeriod() {
		return null;
	}
}
