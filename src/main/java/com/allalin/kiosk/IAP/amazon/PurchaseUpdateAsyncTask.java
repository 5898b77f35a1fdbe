/*
 * Processes an Amazon purchase-updates response in the background for AmazonObserver. It drops
 * responses for a user other than AmazonObserver.currentUser and logs revoked SKUs. On success it
 * logs each receipt and, while more pages remain, requests the next page from the returned offset.
 * The next page comes back through the observer and gets a new task of this type. The Boolean
 * result only reports whether the response was accepted.
 */
package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.KioskActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PurchaseUpdateAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
{
	private String TAG = "com.allalin.kiosk.IAP.amazon.PurchaseUpdatesAsyncTask";
	private KioskActivity mKioskActivity;
	
	public PurchaseUpdateAsyncTask(KioskActivity kioskActivity) {
		mKioskActivity = kioskActivity;
	}

    @Override
    protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
    	
    	PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
    	
    	String userId = AmazonObserver.currentUser;
        // Ties updates to the user stored by GetUserIdAsyncTask, so responses for any other user
        // are ignored.
        if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
            return false;
        }
        final Set<String> revokedSKUs = purchaseUpdatesResponse.getRevokedSkus();
        // Revoked SKUs are only logged; no product status changes here.
        for (final String sku : revokedSKUs) {
          	TMLog.i(getClass(), "Revoked Sku:" + sku);
        }
        switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
            case SUCCESSFUL:
              	final List<String> skus = new LinkedList<String>();
                 // Receipts are only logged; nothing in the product list is updated from them.
                 for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                     String currentSKU = receipt.getSku();
                     
                     receipt.getItemType().ordinal();
                     printReceipt(receipt);
                 }
                final Offset newOffset = purchaseUpdatesResponse.getOffset();
                // Paging step: each follow-up request passes the new offset, so pages keep
                // arriving until isMore is false.
                if (purchaseUpdatesResponse.isMore()) {
                    TMLog.i(getClass(),"Initiating Another Purchase Updates with offset: " + newOffset.toString());
                    PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                }
                return true;
            // FAILED and any other status both yield false.
            case FAILED:
                return false;
            default:
                return false;
        }
    }
    
    /**
     * Logs item type, SKU and subscription period on one line for each receipt.
     */
    private void printReceipt(Receipt receipt) {
    	TMLog.i(getClass(), String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",  receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
    }

}
