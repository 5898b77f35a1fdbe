// Stands in for Amazon's in-app purchasing service (the SDK can't be had here). It answers each
// request through the registered observer on the main thread and knows only the items that the start
// or a test adds. It answers unpaid: a purchase fails unless a test has entitled the user to the item;
// then it succeeds once and is already entitled after. Purchase updates list what a test entitled.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {

	private static final String USER_ID = "stand-in-user";
	private static BasePurchasingObserver observer;
	private static Map<String, String> prices = new HashMap<String, String>();
	private static Set<String> entitled = new HashSet<String>();
	private static Set<String> bought = new HashSet<String>();
	private static int requests;

	/** Makes an item known to the service, with its price as the store shows it. */
	public static void addItem(String sku, String price) {
		prices.put(sku, price);
	}

	/** A test's own call: the user may have this item (as if it were paid for). */
	public static void entitle(String sku) {
		entitled.add(sku);
	}

	public static void reset() {
		observer = null;
		prices.clear();
		entitled.clear();
		bought.clear();
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		answer(new Runnable() {
			public void run() {
				// This always reports sandbox mode, where Amazon's service passes true only when
				// it runs in the sandbox.
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static void initiateGetUserIdRequest() {
		// Every request gets this same user id, where Amazon's gives the id of the signed-in user.
		final GetUserIdResponse response = new GetUserIdResponse(USER_ID);
		answer(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(response);
			}
		});
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			if (prices.containsKey(sku))
				items.put(sku, new Item(sku, prices.get(sku)));
		}
		final ItemDataResponse response = new ItemDataResponse(items);
		answer(new Runnable() {
			public void run() {
				observer.onItemDataResponse(response);
			}
		});
	}

	public static String initiatePurchaseRequest(String sku) {
		PurchaseResponse.PurchaseRequestStatus status;
		if (!prices.containsKey(sku))
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		else if (bought.contains(sku))
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		else if (entitled.contains(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			bought.add(sku);
		} else
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		String requestId = String.valueOf(++requests);
		final PurchaseResponse response = new PurchaseResponse(requestId, status);
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		Set<Receipt> receipts = new HashSet<Receipt>();
		for (String sku : entitled)
			receipts.add(new Receipt(sku));
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(USER_ID, receipts, offset);
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(response);
			}
		});
	}

	private static void answer(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
