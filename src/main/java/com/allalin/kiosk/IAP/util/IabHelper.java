/*
 * Every call reaches the service through mService, which is set only by startSetup's connection
 * callback. So the other methods work only after setup has reported success and before dispose.
 * Queries and consumption run on AsyncTasks and keep mAsyncInProgress set until their result
 * reaches the listener on the main thread. A purchase goes through launchPurchaseFlow, then the
 * store's screen, then handleActivityResult, which matches the request code saved at launch. SKU
 * types learned while querying details decide the item type of a later buy intent.
 */
package com.allalin.kiosk.IAP.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Inventory;
import com.allalin.kiosk.IAP.model.Purchase;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the Play Store's billing service (version 3): binds to it, asks it what was bought and
 * the details and prices of the store's SKUs, starts its purchase flow and takes the purchase back
 * from the activity result, and consumes purchases. Each purchase the service reports is verified
 * with the publisher's public key (an RSA signature over the purchase JSON); one that doesn't
 * verify is dropped, as a failure.
 */
public class IabHelper {

	/**
	 * The zero and positive codes come from the billing service; the negative ones mark failures
	 * this helper finds itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Billing API version passed on every service call.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Item types as the service names them: one-time items and subscriptions.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * The application context is kept instead of the one passed in, so the binding belongs to the
	 * application rather than to a caller's activity.
	 */
	private Context mContext;
	private String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True from the start of queryInventoryAsync or consumeAsync until its onPostExecute.
	 * flagEndAsync clears it, and callers can read it through asyncInProgress.
	 */
	private boolean mAsyncInProgress = false;
	/** The type of each SKU the service gave details for, which its buy intent needs. */
	private Map<String, String> mSkuTypes = new HashMap<String, String>();
	/**
	 * These belong to the purchase flow in progress. A new launch overwrites them, and
	 * handleActivityResult clears the listener so each result is delivered once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds to the billing service and checks that it sells in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		TMLog.ed(getClass(), "startSetup");
		// Setup's result normally arrives later, through onServiceConnected. Only when bindService
		// fails does the listener hear at once.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Only in-app support is checked; subscriptions are queried later without a
					// check of their own.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					TMLog.e(IabHelper.class, "Checking billing support failed", e);
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Checking billing support failed."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// With BIND_AUTO_CREATE the system may connect again later, and onServiceConnected
				// then sets mService anew.
				mService = null;
			}
		};
		// Binding to a service needs an explicit intent, so the package is set to the Play Store
		// app.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService returns false when the service can't be bound. The listener then gets
		// BILLING_UNAVAILABLE (3) at once, and mServiceConn is cleared so dispose has nothing to
		// unbind.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public boolean asyncInProgress() {
		return mAsyncInProgress;
	}

	/** Asks for the verified purchases of in-app items and subscriptions and, when asked, the details of the SKUs. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		TMLog.ed(getClass(), "queryInventoryAsync");
		mAsyncInProgress = true;
		new AsyncTask<Void, Void, IabResult>() {
			// This is filled on the background thread and handed to the listener even on failure.
			// In that case it holds what was read before the error.
			private Inventory inventory = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// In-app items are queried first, then subscriptions, and the first non-OK
					// response ends the loop. For example, if getPurchases for inapp answers 6,
					// the result is 6 with a message naming inapp, and subscriptions are never
					// queried.
					for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
						int response = queryPurchases(inventory, itemType);
						if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
							// Details are asked only when querySkuDetails is set, and the same
							// moreSkus list is sent under both item types.
							response = querySkuDetails(inventory, itemType, moreSkus);
						}
						if (response != BILLING_RESPONSE_RESULT_OK) {
							return new IabResult(response, "Error refreshing inventory (" + itemType + ").");
						}
					}
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (RemoteException e) {
					TMLog.e(IabHelper.class, "Refreshing the inventory failed", e);
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					TMLog.e(IabHelper.class, "Refreshing the inventory failed", e);
					return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// The flag is cleared before the listener runs, so the listener may start the next
				// async call.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inventory);
			}
		}.execute();
	}

	private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
		// The continuation token is null, so this reads the first page of purchases the service
		// returns.
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// The two lists are parallel: the signature at index i belongs to the purchase data at
		// index i.
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			// A purchase that fails verification is left out of the inventory, but the query still
			// answers OK.
			if (verifyPurchase(data.get(i), signatures.get(i))) {
				inventory.addPurchase(new Purchase(data.get(i)));
			} else {
				TMLog.e(getClass(), "Purchase signature verification failed, purchase dropped: " + data.get(i));
			}
		}
		return response;
	}

	private int querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// Copied into an ArrayList because Bundle.putStringArrayList takes only that type.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = answer.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		for (String json : answer.getStringArrayList("DETAILS_LIST")) {
			SkuDetails details = new SkuDetails(json);
			inventory.addSkuDetails(details);
			// Remembered so that launchPurchaseFlow asks for a subscription's buy intent with type
			// subs.
			mSkuTypes.put(details.getSku(), itemType);
		}
		return response;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, requestCode, listener, "");
	}

	/**
	 * Starts the billing service's purchase screen for the SKU; its activity result, handed to
	 * handleActivityResult, tells the listener of the purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		TMLog.ed(getClass(), "launchPurchaseFlow");
		// A SKU whose details were never queried defaults to inapp. So buying a subscription needs
		// a queryInventoryAsync with querySkuDetails set first.
		String itemType = mSkuTypes.containsKey(sku) ? mSkuTypes.get(sku) : ITEM_TYPE_INAPP;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A refused buy intent reaches the listener at once with the service's own code and a
			// null purchase.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				TMLog.e(getClass(), "Unable to buy " + sku + ", response " + response);
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are saved only once a buy intent exists, so a failed
			// launch leaves no listener waiting.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The outcome comes back through the activity's onActivityResult, which has to pass it
			// to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			TMLog.e(getClass(), "Starting the purchase flow failed", e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			TMLog.e(getClass(), "Starting the purchase flow failed", e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Takes the purchase flow's activity result: a verified purchase goes to the purchase listener
	 * as a success, anything else as a failure. Returns false for another request's result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		TMLog.ed(getClass(), "handleActivityResult");
		// A result with another request code, or one arriving when no flow is waiting, is left to
		// the caller, who gets false.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before calling out, so a second result with the same code returns false.
		mPurchaseListener = null;
		// A cancelled screen or a result without data counts as a user cancellation (-1005),
		// whatever the service reported.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra is read as OK, so the outcome then rests on the signature
		// check alone.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			TMLog.e(getClass(), "Purchase signature verification failed, purchase dropped: " + purchaseData);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			try {
				// Only on this path does the listener get a Purchase; every failure path passes
				// null.
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(purchaseData));
			} catch (JSONException e) {
				TMLog.e(getClass(), "Reading the purchase failed", e);
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		TMLog.ed(getClass(), "consumeAsync");
		mAsyncInProgress = true;
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// Consumption goes by the purchase token; a Purchase whose JSON had no
					// purchaseToken carries an empty string here.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				} catch (RemoteException e) {
					TMLog.e(IabHelper.class, "Consuming " + purchase.getSku() + " failed", e);
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				// A failure is logged here and is still passed to the listener, which decides what
				// to do with it.
				if (result.isFailure()) {
					TMLog.e(IabHelper.class, result.toString());
				}
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	public void dispose() {
		TMLog.ed(getClass(), "dispose");
		// Unbinds only if setup bound the service. A second call finds mServiceConn null and
		// unbinds nothing.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// A purchase result arriving after this finds no listener, so handleActivityResult returns
		// false for it.
		mPurchaseListener = null;
	}

	/** SHA1withRSA over the purchase JSON with the base64 X.509 public key; a key that can't be decoded verifies nothing. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded anew for each check. A key that can't be decoded, null data or a
			// null signature, or any crypto error throws inside the try and gives false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			TMLog.e(getClass(), "The purchase's signature can't be checked", e);
			return false;
		}
	}
}
