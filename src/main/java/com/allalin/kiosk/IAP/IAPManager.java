/*
 * Static facade over Google Play in-app billing, shared by the whole app through static fields.
 * takeoff runs an InventoryTask that loads products, subscriptions, categories and store strings
 * from the server, copies them into the static fields, then builds the IabHelper from the public
 * key and starts its setup. getInventory then asks Google Play about those SKUs: it fills in
 * prices and purchase status, drops what the store does not know, and sets connected.
 * launchPurchase needs both mHelper and mInventory, so takeoff and a successful getInventory must
 * come first; releaseIAP disposes the helper.
 */
package com.allalin.kiosk.IAP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Inventory;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.IabHelper;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.SkuDetails;
import com.allalin.kiosk.KioskActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IAPManager {
	
    /**
     * @name PROPERTIES 
     */
	private static Context mContext;
	private static String TAG = "com.allalin.kiosk.IAP.IAPManager";
	/**
	 * Keyed by product SKU, since addPriceAndStatusInfo looks products up by the SKU from Google
	 * Play; the LinkedHashMap keeps the server's order.
	 */
	private static Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    protected static ArrayList<String> mCategories = new ArrayList<String>();
	public static String mSupportEmail = "";
	public static String mStoreTitle = "";
	public static String mCategoriesDownloadTitle = "";
	
	/**
	 * @name LISTENERS
	 */
    public interface InventoryFinishedListener {
        public void onInventoryFinished(Map<String,Product> products, ArrayList<Subscription> subscriptions, ArrayList<String> categories);
        public void onInventoryFailed();
    }
    
    public interface SetupFinishedListener {
        public void onSetupFinished(boolean success);
    }
    
    public interface PurchaseListener {
    	public void onAlreadyPurchased(Product p);
    	public void onPurchasedFinished(Purchase purchase, Product p);
    	public void onPurchasedFinished(Purchase purchase, Subscription s);
    	public void onPurchasedFailed(IabResult result);
    }
    
    /**
     * @name GOOGLE IN APP BILLING PROPERTIES
     */
    public static IabHelper mHelper;
    /**
     * Result of the last successful getInventory query; launchPurchase refuses to run while it is
     * null and uses it to detect items already owned.
     */
    private static Inventory mInventory;

    /**
     * @name TAKEOFF
     * @description Get the inventory from the server and set up the Google Play connection
     * @param c Context
     * @param listener Listener for when the setup is finished
     */
	public static void takeoff(final Context c, final SetupFinishedListener listener) {
		mContext = c;
        InventoryTask inventoryTask = new InventoryTask() 
        {
        	
        	@Override 
        	protected void onPreExecute() {
        		// Inside the anonymous task, mContext resolves to the task's own inherited field,
        		// not IAPManager's static one, so this hands the context to the task.
        		mContext = c;
        	}
        	
        	@Override
        	protected void onPostExecute(Void result) {
        		
        		// success and error_code are results of the task's background work, read here on
        		// the UI thread.
        		if(!success)
        		{
        			TMLog.e(getClass(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code));
        			Toast.makeText(mContext.getApplicationContext(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
        			listener.onSetupFinished(false);
        		}
        		else
        		{
					// The unqualified names on the right resolve to the task's inherited fields,
					// so these lines publish the server results into IAPManager's statics.
					IAPManager.mProducts = mProducts;
					IAPManager.mSubscriptions = mSubscriptions;
					IAPManager.mCategories = mCategories;
					IAPManager.mSupportEmail = mSupportEmail;
					IAPManager.mStoreTitle = mStoreTitle;
					IAPManager.mCategoriesDownloadTitle = mCategoriesDownloadTitle;
		
					// An empty public key leaves mHelper unset, so a later launchPurchase alerts
					// that no connection was made.
					if(!PlistProperties.getPublicKey().equalsIgnoreCase(""))
					{
						mHelper = new IabHelper(mContext, PlistProperties.getPublicKey());
						// Setup results go to KioskActivity.mKioskActivity as the listener, not to
						// the listener given to takeoff, so takeoff's listener hears only of
						// failures.
						setupIabHelper(KioskActivity.mKioskActivity);
					}
					else
					{
						TMLog.e(IAPManager.class, "Android Public key is missing");
						listener.onSetupFinished(false);
					}
        		}
        	}
        };
        
        inventoryTask.execute();
	}

	/**
	 * @name setupIabHelper
	 * @description Check the Google play connection.
	 * @param listener Listener for when the setup is finished
	 */
	public static void setupIabHelper(final SetupFinishedListener listener) {

    	// Runs asynchronously; the listener gets false after a toast when setup fails, or true
    	// when it succeeds.
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    TMLog.e(getClass(), "Unable to connect to the store: " + result.getMessage());
                    Toast.makeText(mContext, "Unable to connect to the store", Toast.LENGTH_LONG).show();
                    listener.onSetupFinished(false);
                    return;
                } else {
                	listener.onSetupFinished(true);
                	// Clears the helper's async flag after success is reported, so the next
                	// queryInventoryAsync is not skipped by the asyncInProgress check in
                	// getInventory.
                	mHelper.flagEndAsync();
                }
            }
        });
    }

    /**
     * @name getInventory
     * @description Check published items in the Google Play store and display them
     * @param listener Listener for when done
     */
    public static void getInventory(final InventoryFinishedListener listener) {

        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                // On failure connected becomes false; the listener is told of failure except for
                // response code -1003.
                if (result.isFailure()) {
                	TMLog.e(IAPManager.class, "Failed to query inventory: " + result);
                	connected = false;
                	
                	// For response -1003 the subscriptions are cleared but the server products and
                	// categories are still delivered as a finished inventory, so the store can
                	// show them without Google Play subscriptions.
                	if(result.getResponse() == -1003) {
                		mSubscriptions.clear();
                		listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);
                	} else {
                		listener.onInventoryFailed();
                	}
                    return;
                } else {
                	TMLog.d(IAPManager.class, "Query inventory was successful.");
                    mInventory = inventory;
                    // Each server product gets its Google Play price or owned status; products
                    // Google Play does not describe are removed inside addPriceAndStatusInfo.
                    for (String detailsku : KioskUtil.skusFromProducts(mProducts)) {
                        SkuDetails detail = inventory.getSkuDetails(detailsku);
                        addPriceAndStatusInfo(detail, detailsku, inventory.hasPurchase(detailsku));
                    }
                    
                	// counter starts at the list size and drops by one per SKU, so with 3
                	// subscriptions the first, second and third SKUs checked map to indices 2, 1
                	// and 0; since later removals use lower indices, earlier removals do not shift
                	// them.
                	int counter = mSubscriptions.size();
                	for (String detailsku : KioskUtil.skusFromSubscriptions(mSubscriptions)) {
                		counter--;
    					if (inventory.getSkuDetails(detailsku) == null) {
    						mSubscriptions.remove(counter);
    					}
    				}
                    connected = true;
                	listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);
                }
            }
        };

        // If another billing call is still running, nothing is queried and neither listener method
        // is called.
        if (!mHelper.asyncInProgress()) {
            mHelper.queryInventoryAsync(true, KioskUtil.skusFromProductsAndSubscriptions(mProducts, mSubscriptions),
                    mGotInventoryListener);
        }
    }

    /**
     * @name launchPurchase
     * @description Launch the purchase flow for this Kiosk product.
     * @param activity Activity
     * @param p Product
     * @param s Subscription
     * @param listener Fires up the listener when purchased is finished
     */
    public static void launchPurchase(final Activity activity, final Product p, final Subscription s, final PurchaseListener listener) {
        // Both checks only show an alert; the listener is not called, so callers get no failure
        // callback here.
        if (mHelper == null) {
            alert("No connection was made with Google Play");
            return;
        }

        if (mInventory == null) {
            alert("No inventory found. Please retrieve an inventory first");
            return;
        }
        
        // Subscription and product are handled independently, so passing both starts the
        // subscription flow and then the product check.
        if(s != null) {
        	purchaseSubscription(activity, s, listener);
        }
        
        if(p != null) {
        	// Uses the cached inventory, so an item bought after the last getInventory is not seen
        	// here.
        	if (mInventory.hasPurchase(p.identifier)) {
        		listener.onAlreadyPurchased(p);
        	} else {
        		purchase(activity, p, listener);
        	}
        }
    }
    
    /**
     * @name purchase
     * @description Launches a purchase flow for the IAB item
     * @param listener Fires up the listener when purchased is finished
     */
    private static void purchase(final Activity activity, final Product p, final PurchaseListener listener) {
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
        {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
            	TMLog.d(IAPManager.class, "Purchase finished: " + result + ", purchase: " + purchase);

                // Failures go to onPurchasedFailed; a successful purchase whose SKU differs from
                // the product is only logged, so the listener gets no callback in that case.
                if (result.isFailure()) {
                	TMLog.e(IAPManager.class, "Error purchasing: " + result);
                	listener.onPurchasedFailed(result);
                    return;
                } else if (purchase.getSku().equals(p.identifier)) {
                	TMLog.d(IAPManager.class, "Purchase successful.");
                    listener.onPurchasedFinished(purchase, p);
                } else {
                	TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");
                }
            }
        };
        
        // Request code handed to launchPurchaseFlow; it differs from the 1337 used for
        // subscriptions.
        final int request_token = 1336;
        mHelper.launchPurchaseFlow(activity, p.identifier, request_token,
                mPurchaseFinishedListener);
    }
    
    /**
     * @name purchaseSubscription
     * @description Launches a purchase flow for subscription
     * @param listener Fires up the listener when purchased is finished
     */
    private static void purchaseSubscription(final Activity a, final Subscription s, final PurchaseListener listener) {
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				TMLog.d(IAPManager.class, "Purchase subscription finished: " + result + ", purchase: " + purchase);
		    	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
		            new IabHelper.OnConsumeFinishedListener() {
		                public void onConsumeFinished(Purchase purchase, IabResult result) {

		                    if (result.isSuccess()) {
		                    	KioskActivity.mKioskActivity.rebuildStoreAfterSubscription();
		                    }
		                }
		            };
		     
		            // A null purchase ends the callback before the result is checked, so the
		            // listener is never called for it.
		            if (purchase == null) {
		            	return;
		            }
		            
                    if (result.isFailure()) {
                    	TMLog.e(IAPManager.class, "Error subscription purchasing: " + result);
                        return;
                    } else if (purchase.getSku().equals(s.getIdentifier())) {
                    	// The purchase's original JSON goes to the server through
                    	// SubscriptionTask, and the purchase is then consumed; the store is
                    	// rebuilt only once the consume succeeds.
                    	SubscriptionTask subscription_task = new SubscriptionTask(mContext, s, purchase.getOriginalJson());
                    	subscription_task.execute();
                    	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        // The listener is told at once, without waiting for SubscriptionTask or
                        // the consume to finish.
                        listener.onPurchasedFinished(purchase, s);
                    } else {
                    	TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");
                    }
            }
        };
        
        final int request_token = 1337;
        TMLog.e(IAPManager.class, "Start purchase subscription " + s.getIdentifier());
        // Uses the overload that also passes a fixed extra data string along with the purchase.
        mHelper.launchPurchaseFlow(a, s.getIdentifier(), request_token,
                mPurchaseFinishedListener, "mypurchasetoken");
    }
    
    /**
     * @name alert
     * @description Alert message
     * @param message Message to display
     */
    private static void alert(String message) {
        // Built on the static KioskActivity.mKioskActivity rather than the activity passed to
        // launchPurchase.
        AlertDialog.Builder bld = new AlertDialog.Builder(KioskActivity.mKioskActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
    
    /**
     * @name addPriceAndStatusInfo
     * @description Adds the price to the product if possible
     */
    private static void addPriceAndStatusInfo(SkuDetails detail, String detailsku, boolean alreadyPurchased) 
    {   
        // p is null when Google Play returns a SKU that is no longer in mProducts.
        Product p = mProducts.get(detailsku);
    	
        // Owned items are marked free; a DOWNLOADED status is kept, so only items not yet
        // downloaded become PURCHASED.
        if (alreadyPurchased) {
        	
        	p.setFree(true);
            if (p.getStatus() != Product.Status.DOWNLOADED) p.setStatus( Product.Status.PURCHASED);
            
        } else if (p != null) {
            // With details the product takes the store's localized price and becomes FOR_SALE.
            if (detail != null) {
            	p.setPrice( detail.getPrice() );
            	p.setStatus( Product.Status.FOR_SALE);
            } else {
            	/* Product is paid in the TDP but has no details in Google Play:
            	 * drop it from the store.
            	 */
            	TMLog.e(IAPManager.class, "Found a product without detail from Google Play and paid in TDP " + p.getIdentifier());
            	mProducts.remove(p.getIdentifier());
            }
        }
    }
    
    /**
     * @name releaseIAP
     * @description Release the IAP billing
     */
    public static void releaseIAP() {
        if (mHelper != null)
        	mHelper.dispose();
        
        // Nulled even when already null, so launchPurchase afterwards reports that no connection
        // was made.
        mHelper = null;  
    }
    
    /**
     * True only after the last getInventory query succeeded; any failed query sets it back to
     * false.
     */
    public static boolean connected = false;
}
