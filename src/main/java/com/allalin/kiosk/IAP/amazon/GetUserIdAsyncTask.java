/*
 * Handles the Amazon user-ID response off the UI thread: on success it stores the ID in
 * AmazonObserver.currentUser, and the UI thread then asks for purchase updates from the beginning.
 * PurchaseUpdateAsyncTask later accepts only responses for that stored user.
 */
package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.allalin.androidreader.extra.TMLog;

public class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
{
	private String TAG = "com.allalin.kiosk.IAP.amazon.GetUserIdAsyncTask";

    @Override
    protected Boolean doInBackground(GetUserIdResponse... params) {
    	
    	// Only the first response passed to execute is read.
    	GetUserIdResponse getUserIdResponse = params[0];
    	
		GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
        if (status == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            AmazonObserver.currentUser = getUserIdResponse.getUserId();
        } else {
        	TMLog.e(getClass(), "onGetUserIdResponse: Unable to get user ID.");
            // A false result stops onPostExecute from requesting purchase updates.
            return false;
        }
        
    	return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	super.onPostExecute(result);

        // Offset.BEGINNING asks for the full purchase history; the answer arrives in
        // AmazonObserver.onPurchaseUpdatesResponse.
        if (result)
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }
}
