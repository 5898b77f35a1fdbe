/*
 * Runs one GET of the inventory on a background thread and leaves the outcome in protected fields.
 * success is set only after every part has been read; otherwise error_code holds an ErrorCodes
 * value. Products keep the server's order in a LinkedHashMap keyed by identifier. A product is
 * marked DOWNLOADED when its publication folder already exists on the device. A failure midway
 * leaves whatever was read so far in the fields, so only success tells whether they are complete.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the publisher's server for the store's inventory, with the app key, the entitlements token
 * and the device's id, so the answer holds what this reader is entitled to. The callers set
 * mContext in onPreExecute and read the fields in onPostExecute.
 */
public class InventoryTask extends AsyncTask<Void, Void, Void> {

	protected boolean success;
	/**
	 * When success is false this is SERVER_ERROR, NO_CONNECTION or INVALID_ANSWER; when success is
	 * true it stays 0.
	 */
	protected int error_code;
	protected Context mContext;
	/**
	 * A repeated identifier replaces the earlier product but keeps the first one's position, since
	 * LinkedHashMap keeps insertion order on a re-put.
	 */
	protected Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	protected ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
	protected ArrayList<String> mCategories = new ArrayList<String>();
	protected String mSupportEmail = "";
	protected String mStoreTitle = "";
	protected String mCategoriesDownloadTitle = "";

	@Override
	protected Void doInBackground(Void... params) {
		TMLog.ed(getClass(), "doInBackground");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(KioskUtil.serverUrl("inventory", "token", KioskUtil.getEntitlementsToken(mContext),
					"device", KioskUtil.getDeviceUUID(mContext))).openConnection();
			// Any status other than 200 is SERVER_ERROR, and the body is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error_code = ErrorCodes.SERVER_ERROR;
				return null;
			}
			JSONObject inventory = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
			// optString gives an empty string for a missing key, but getJSONArray throws. So a
			// missing categories, products or subscriptions array fails the whole task as
			// INVALID_ANSWER.
			mStoreTitle = inventory.optString("storeTitle");
			mSupportEmail = inventory.optString("supportEmail");
			mCategoriesDownloadTitle = inventory.optString("categoriesDownloadTitle");
			JSONArray categories = inventory.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				mCategories.add(categories.getString(i));
			}
			JSONArray products = inventory.getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				Product p = new Product(products.getJSONObject(i));
				// This is the folder DownloadHandler unpacks into. Its presence overrides the FREE
				// or FOR_SALE status the product got from its JSON.
				if (new File(mContext.getExternalFilesDir(null), p.identifier + "/publication").exists()) {
					p.setStatus(Product.Status.DOWNLOADED);
				}
				mProducts.put(p.identifier, p);
			}
			JSONArray subscriptions = inventory.getJSONArray("subscriptions");
			for (int i = 0; i < subscriptions.length(); i++) {
				mSubscriptions.add(new Subscription(subscriptions.getJSONObject(i)));
			}
			// This is reached only when all three arrays have been read without an exception.
			success = true;
		} catch (IOException e) {
			TMLog.e(getClass(), "Failed to reach the server", e);
			error_code = ErrorCodes.NO_CONNECTION;
		} catch (JSONException e) {
			TMLog.e(getClass(), "Failed to read the inventory", e);
			error_code = ErrorCodes.INVALID_ANSWER;
		} finally {
			if (connection != null) {
				// Runs after a success, after the early non-200 return, and after either caught
				// failure.
				connection.disconnect();
			}
		}
		return null;
	}
}
