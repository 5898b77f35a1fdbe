package com.allalin.kiosk.IAP.model;

import org.json.JSONObject;

/**
 * A publication the store offers, as the publisher's server lists it in the inventory. The price
 * comes from the billing service; the status tells the grid what its button does.
 */
public class Product {

	public enum Status { FOR_SALE, FREE, PURCHASED, DOWNLOADED }

	public String identifier;
	/**
	 * Empty until setPrice sets the billing service's price.
	 */
	public String price = "";
	public String title;
	public String category;
	public String cover;
	private boolean free;
	private Status status;

	/**
	 * Missing keys give empty strings, and a missing free flag counts as for sale.
	 */
	public Product(JSONObject json) {
		identifier = json.optString("identifier");
		title = json.optString("title");
		category = json.optString("category");
		cover = json.optString("cover");
		setFree(json.optBoolean("free"));
		// Only the free flag sets the starting status; PURCHASED and DOWNLOADED are set by callers
		// afterwards.
		setStatus(free ? Status.FREE : Status.FOR_SALE);
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
