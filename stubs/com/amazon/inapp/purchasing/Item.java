// Stands in for an item of Amazon's in-app purchasing (the SDK can't be had here): its SKU and price.
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType { ENTITLED }

	private final String sku;
	private final String price;

	Item(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
