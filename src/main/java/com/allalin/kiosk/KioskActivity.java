/*
 * Shows the store and drives buying and reading from it. onCreate chooses the billing path:
 * Amazon's PurchasingManager with an observer on a Kindle Fire, otherwise IAPManager.takeoff with
 * this activity as setup and inventory listener. A successful setup asks for the inventory, and
 * onInventoryFinished keeps the products and categories, fills the category spinner and the
 * subscription buttons, then fills the grid. The static mKioskActivity and adapter let
 * showGridView run without an instance, and it does nothing until an inventory has arrived. Each
 * cell's button goes to onProductAction, which reads, downloads or buys according to the product's
 * status.
 */
package com.allalin.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.amazon.AmazonObserver;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.push.PushManager;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * The store: a grid of the products in the server's inventory, by category, each with its cover,
 * title and one button that buys, downloads or reads it, and a button for each subscription.
 */
public class KioskActivity extends Activity implements IAPManager.SetupFinishedListener, IAPManager.InventoryFinishedListener {

	/**
	 * Set in onCreate and read by the static showGridView; null until the first onCreate.
	 */
	public static KioskActivity mKioskActivity;
	public static ProductAdapter adapter;

	/**
	 * Null until onInventoryFinished; showGridView checks it before filtering.
	 */
	private Map<String, Product> mProducts;
	/**
	 * Its indexes are the spinner's positions, because the spinner's adapter is built from the
	 * same list.
	 */
	private ArrayList<String> mCategories = new ArrayList<String>();
	private Spinner spCategories;

	/**
	 * Shared by product and subscription purchases: a product that was bought or is already owned
	 * is downloaded at once, while a subscription is only logged here.
	 */
	private final IAPManager.PurchaseListener purchaseListener = new IAPManager.PurchaseListener() {
		public void onAlreadyPurchased(Product p) {
			DownloadHandler.downloadPublication(KioskActivity.this, p);
		}

		public void onPurchasedFinished(Purchase purchase, Product p) {
			DownloadHandler.downloadPublication(KioskActivity.this, p);
		}

		public void onPurchasedFinished(Purchase purchase, Subscription s) {
			TMLog.d(KioskActivity.class, "Subscribed to " + s.getIdentifier());
		}

		public void onPurchasedFailed(IabResult result) {
			// The message already ends with the response code, since IabResult appends it.
			Toast.makeText(KioskActivity.this, getString(R.string.purchase_failed) + result.getMessage(), Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		setContentView(R.layout.kiosk);
		mKioskActivity = this;
		// The sign-in dialog is sized from the screen, which the reader sets only when it opens.
		ReaderApplication.width = getResources().getDisplayMetrics().widthPixels;
		ReaderApplication.height = getResources().getDisplayMetrics().heightPixels;
		adapter = new ProductAdapter();
		((GridView) findViewById(R.id.gvProducts)).setAdapter(adapter);
		spCategories = (Spinner) findViewById(R.id.spCategories);
		spCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Refilters the grid when the user picks a category; if no inventory has come yet,
				// showGridView returns at once.
				showGridView(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		findViewById(R.id.btnSignin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EntitlementsDialog.show(KioskActivity.this, false);
			}
		});

		// On a Kindle Fire, purchases go through Amazon's PurchasingManager with an observer on
		// this activity; elsewhere IAPManager sets up billing and then answers onSetupFinished.
		if (ReaderApplication.isKindleFire) {
			PurchasingManager.registerObserver(new AmazonObserver(this));
			PurchasingManager.initiateGetUserIdRequest();
		} else {
			IAPManager.takeoff(this, this);
		}
		// The device id is made and stored on first use, so push registration gets the same id on
		// each run.
		PushManager.initPush(this, KioskUtil.getDeviceUUID(this));
		// A store that requires entitlements opens the sign-in dialog at once while no token is
		// stored; getEntitlementsToken answers "" when none is set.
		if (PlistProperties.isEntitlementsRequired() && KioskUtil.getEntitlementsToken(this).equals("")) {
			EntitlementsDialog.show(this, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IAPManager.releaseIAP();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees the result first, because a purchase it launched answers here;
		// when there is no helper, or it does not claim the request, the default handling runs.
		if (IAPManager.mHelper == null || !IAPManager.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onSetupFinished(boolean success) {
		TMLog.ed(getClass(), "onSetupFinished " + success);
		// Only a successful setup asks for the inventory, which then answers onInventoryFinished
		// or onInventoryFailed.
		if (success) {
			IAPManager.getInventory(this);
		}
	}

	public void onInventoryFinished(Map<String, Product> products, ArrayList<Subscription> subscriptions, ArrayList<String> categories) {
		TMLog.ed(getClass(), "onInventoryFinished");
		mProducts = products;
		mCategories = categories;
		// An empty store title keeps the activity's own title.
		if (!IAPManager.mStoreTitle.equals("")) {
			setTitle(IAPManager.mStoreTitle);
		}
		((TextView) findViewById(R.id.tvCategoriesDownloadTitle)).setText(IAPManager.mCategoriesDownloadTitle);
		((TextView) findViewById(R.id.tvSupportEmail)).setText(IAPManager.mSupportEmail);
		spCategories.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories));

		LinearLayout llSubscriptions = (LinearLayout) findViewById(R.id.llSubscriptions);
		// Clears the buttons of an earlier inventory, because rebuildStoreAfterSubscription takes
		// off again and this method then runs a second time.
		llSubscriptions.removeAllViews();
		for (final Subscription s : subscriptions) {
			Button button = new Button(this);
			button.setText(s.title);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// No product is passed, so IAPManager buys the subscription.
					IAPManager.launchPurchase(KioskActivity.this, null, s, purchaseListener);
				}
			});
			llSubscriptions.addView(button);
		}
		// Fills the grid for the current selection; with no categories the position is
		// AdapterView.INVALID_POSITION (-1), which shows every product.
		showGridView(spCategories.getSelectedItemPosition());
	}

	public void onInventoryFailed() {
		TMLog.e(getClass(), "onInventoryFailed");
		Toast.makeText(this, R.string.inventory_failed, Toast.LENGTH_LONG).show();
	}

	/** Takes off again, so the grid shows what the subscription unlocked. */
	public void rebuildStoreAfterSubscription() {
		TMLog.ed(getClass(), "rebuildStoreAfterSubscription");
		IAPManager.takeoff(this, this);
	}

	/** Shows the grid with the products of the category at that position, or all without categories. */
	public static void showGridView(int category) {
		KioskActivity store = mKioskActivity;
		// The activity may be gone, or the inventory may not have arrived yet.
		if (store == null || store.mProducts == null) {
			return;
		}
		// Rebuilds the shown list from scratch on each call. A position below 0 or past the last
		// category shows every product; otherwise only products whose category equals that name
		// are shown. For example, with categories [News, Sport], position 1 shows the Sport
		// products, and position -1 or 2 shows all of them.
		adapter.shown.clear();
		for (Product p : store.mProducts.values()) {
			if (category < 0 || category >= store.mCategories.size() || store.mCategories.get(category).equals(p.category)) {
				adapter.shown.add(p);
			}
		}
		store.findViewById(R.id.gvProducts).setVisibility(View.VISIBLE);
		// The grid rereads the shown list only when told that it changed.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Makes the same choice as the cell's button label: DOWNLOADED opens the publication, any
	 * status other than FOR_SALE downloads it, and FOR_SALE buys it.
	 */
	private void onProductAction(Product p) {
		TMLog.ed(getClass(), "onProductAction " + p.identifier + " " + p.getStatus());
		if (p.getStatus() == Product.Status.DOWNLOADED) {
			DownloadHandler.openPublication(this, p);
		} else if (p.getStatus() != Product.Status.FOR_SALE) {
			DownloadHandler.downloadPublication(this, p);
		} else if (ReaderApplication.isKindleFire) {
			// DownloadHandler.amazonRequestMap keeps the product under the request id that
			// Amazon's purchase request returns.
			DownloadHandler.amazonRequestMap.put(PurchasingManager.initiatePurchaseRequest(p.identifier), p);
		} else {
			IAPManager.launchPurchase(this, p, null, purchaseListener);
		}
	}

	/** The grid's cells: cover, title and the button whose word tells the product's state. */
	public class ProductAdapter extends BaseAdapter {

		/**
		 * Filled only by showGridView, in the iteration order of the products map.
		 */
		private final ArrayList<Product> shown = new ArrayList<Product>();

		public int getCount() {
			return shown.size();
		}

		public Product getItem(int position) {
			return shown.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when the grid offers one.
			View cell = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.kiosk_product, parent, false);
			final Product p = getItem(position);
			ImageLoader.getInstance().displayImage(p.cover, (ImageView) cell.findViewById(R.id.ivProductCover));
			((TextView) cell.findViewById(R.id.tvProductTitle)).setText(p.title);
			Button action = (Button) cell.findViewById(R.id.btnProductAction);
			if (p.getStatus() == Product.Status.DOWNLOADED) {
				action.setText(R.string.read);
			} else if (p.getStatus() == Product.Status.FOR_SALE) {
				// A product for sale shows its price as the button text.
				action.setText(p.price);
			} else {
				action.setText(R.string.download);
			}
			// Set on every bind, because a recycled cell's button would otherwise act on the
			// product it showed before.
			action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onProductAction(p);
				}
			});
			return cell;
		}
	}
}
