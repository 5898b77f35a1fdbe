/*
 * Amazon in-app purchasing observer that builds the Amazon store inventory and reacts to SDK
 * callbacks. The constructor fetches products, subscriptions and categories from the server with
 * an InventoryTask, keeps them in static fields, asks Amazon for item data on the product SKUs,
 * and hands the inventory to KioskActivity without waiting for prices. Prices arriving later in
 * onItemDataResponse are written into the products and the adapter is refreshed. Successful or
 * already-entitled purchases trigger a download, while user-ID and purchase-update responses are
 * passed to their own AsyncTasks.
 */
package com.allalin.kiosk.IAP.amazon;

import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AmazonObserver extends BasePurchasingObserver {
	
	public static String currentUser;
	private static Map<String,Product> mProducts = new HashMap<String,Product>();
	private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
	private static ArrayList<String> mCategories = new ArrayList<String>();
	private String TAG = "com.allalin.kiosk.IAP.amazon.AmazonObserver";
	private KioskActivity mKioskActivity;

	/**
	 * The constructor starts the server fetch, so each new observer reloads the inventory.
	 */
	public AmazonObserver(KioskActivity activity) {
		super(activity);
		mKioskActivity = activity;
		getInventory();
	}
	
	private void getInventory() {
        InventoryTask inventoryTask = new InventoryTask() 
        {
        	@Override 
        	protected void onPreExecute() {
        		// mContext here is the task's inherited field; AmazonObserver has none of its own.
        		mContext = mKioskActivity;
        	}
        	
        	@Override
        	protected void onPostExecute(Void result) {
        		
        		// On failure only a toast and a log appear; the activity's onInventoryFinished is
        		// not called.
        		if(!success)
        		{
        			TMLog.e(getClass(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code));
        			Toast.makeText(mContext.getApplicationContext(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
        		}
        		else
        		{
        			// As in IAPManager, the right-hand names are the task's fields, published into
        			// this class's statics.
        			AmazonObserver.mProducts = mProducts;
        			AmazonObserver.mSubscriptions = mSubscriptions;
        			AmazonObserver.mCategories = mCategories;
        			
        			getProductsInformation();
        		}
        	}
        };
        
        inventoryTask.execute();
	}
	
	private void getProductsInformation() {
		HashSet<String> skus_set = KioskUtil.skusFromProductsAsSet(mProducts);
		// Skips the Amazon request for an empty SKU set; the activity still gets the inventory
		// below.
		if(skus_set.size() != 0)
			PurchasingManager.initiateItemDataRequest(skus_set);
		
		// Runs before any item data comes back, so products show without Amazon prices until
		// onItemDataResponse refreshes them.
		mKioskActivity.onInventoryFinished(mProducts, mSubscriptions, mCategories);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		TMLog.i(getClass(), "On item data response");
		
		(new ItemDataAsyncTask() {
			@Override 
	        protected void onPostExecute(Void result)
			{
				// current_sku and price are inherited from ItemDataAsyncTask; a SKU missing from
				// mProducts is skipped, but the list is still refreshed.
				Product product = AmazonObserver.mProducts.get(current_sku);
				
				if(product != null)
				  product.price = price;
				
				KioskActivity.adapter.notifyDataSetChanged();
			}
		}).execute(itemDataResponse);
	}
	
	@Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        switch (purchaseResponse.getPurchaseRequestStatus()) {
        	case ALREADY_ENTITLED: {
	            TMLog.i(getClass(), "PurchaseResponse -- ALREADY_ENTITLED");
	            
	            // The product is found by the request ID stored in
	            // DownloadHandler.amazonRequestMap when the purchase was started, so owned items
	            // download just like new purchases.
	            Product alreadyOwnedProduct = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
	            DownloadHandler.downloadPublication(mKioskActivity, alreadyOwnedProduct);
	            
            break;
        	}
        	// Invalid SKUs and failures are only logged; the user sees nothing.
        	case INVALID_SKU:
	        {
	            TMLog.i(getClass(), "PurchaseResponse -- INVALID_SKU");
	            break;
	        }
        	case FAILED: {
	            TMLog.i(getClass(), "PurchaseResponse -- FAILED");
	            
	            break;
	        }
	        case SUCCESSFUL: {
	            TMLog.i(getClass(), "PurchaseResponse -- SUCCESSFUL");
	            
	            Product requestedProduct = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
	            DownloadHandler.downloadPublication(mKioskActivity, requestedProduct);
	            
	            break;
	        }
	        default: {
	            TMLog.i(getClass(), "PurchaseResponse -- Undefined");
	            break;
	        }
        }
    }
	
	

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
	{
		TMLog.i(getClass(), "onGetUserIdResponse");
		(new GetUserIdAsyncTask()).execute(getUserIdResponse);
            
	}
	
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse arg0) {
		
		// The base handling runs before this class starts its own processing task.
		super.onPurchaseUpdatesResponse(arg0);
		TMLog.i(getClass(), "onPurchaseUpdatesResponse");
		(new PurchaseUpdateAsyncTask(mKioskActivity)).execute(arg0);
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		super.onSdkAvailable(isSandboxMode);
		TMLog.i(getClass(), "onSdkAvailable: sandboxed ? " + isSandboxMode);
	}
	
}
