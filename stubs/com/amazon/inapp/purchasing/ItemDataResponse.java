// Stands in for Amazon's in-app purchasing answer to an item data request (the SDK can't be had
// here): the requested items that the service knows, by SKU.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {

	private final Map<String, Item> itemData;

	ItemDataResponse(Map<String, Item> itemData) {
		this.itemData = itemData;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}
}
