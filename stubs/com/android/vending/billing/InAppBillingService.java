// Stands in for the Play Store's billing service (the Play Store can't be had here), in-process.
// It holds the SKUs and prices it is given, as the publisher sets them up in the Play Console, and
// answers unpaid: the buy intent it gives is for a Play Store activity that doesn't exist here, so
// a purchase flow never completes by itself, and it reports no purchase but one that a test
// records with recordPurchase, which gives back the result data the Play Store would send.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	/** sku -> {type, price} */
	private final Map<String, String[]> skus = new LinkedHashMap<String, String[]>();
	/** purchase token -> {type, original JSON, signature} */
	private final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** A product ("inapp") or a subscription ("subs") on sale at the price. */
	public synchronized void addSku(String sku, String type, String price) {
		skus.put(sku, new String[] { type, price });
	}

	/**
	 * Records a purchase as if the Play Store had made it, and gives the result data it would hand
	 * to the activity that started the purchase flow. The JSON's purchaseToken names it for consuming.
	 */
	public synchronized Intent recordPurchase(String sku, String originalJson, String signature) throws JSONException {
		String token = new JSONObject(originalJson).getString("purchaseToken");
		purchases.put(token, new String[] { skus.get(sku)[0], originalJson, signature });
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", originalJson)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return type.equals("inapp") || type.equals("subs") ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] held = skus.get(sku);
			if (held != null && held[0].equals(type)) {
				try {
					// Only productId, type and price are given; the Play Store also gives title
					// and description.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", held[1]).toString());
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		String[] held = skus.get(sku);
		// An item the user already owns is not refused here, as the Play Store's
		// ITEM_ALREADY_OWNED (7) would do.
		if (held == null || !held[0].equals(type)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		Intent purchaseScreen = new Intent().setClassName("com.android.vending", "com.android.vending.billing.PurchaseActivity")
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : purchases.values()) {
			if (purchase[0].equals(type)) {
				data.add(purchase[1]);
				signatures.add(purchase[2]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return purchases.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
