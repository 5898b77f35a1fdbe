package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.allalin.androidreader.extra.TMLog;

/**
 * Reads the items of an item data response. For each item in turn, on the main thread, it sets
 * current_sku and price and calls onPostExecute, which the user of the task overrides.
 */
public class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Item, Void>
{
	/**
	 * Valid only during the onPostExecute call made from onProgressUpdate; each item overwrites
	 * them.
	 */
	protected String current_sku;
	protected String price;

	@Override
	protected Void doInBackground(ItemDataResponse... params) {
		TMLog.ed(getClass(), "doInBackground");
		// Only the first response passed to execute is read.
		for (Item item : params[0].getItemData().values())
			publishProgress(item);
		return null;
	}

	@Override
	protected void onProgressUpdate(Item... items) {
		current_sku = items[0].getSku();
		price = items[0].getPrice();
		onPostExecute(null);
	}
}
