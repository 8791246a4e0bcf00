/*
 * Adapts the store SDK's Query and Callback API to the AMABillingClient contract. configChannel
 * fills three string attributes from a length-prefixed binary blob, and init turns them into
 * static fields that MainConfiguration reads, then builds the Query and sends a one-product
 * listing whose reply reports initialization. Later listings return through
 * onListProductsRequestSuccess, which turns products into AMAItems and fills the adapter that
 * requestPurchase searches by name. A one-permit semaphore lets only one product listing run at a
 * time, and both the product callback and the failure callback release it.
 */
package com.garsazo.billing.mobileStreams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;
import com.mobilestreams.msap.iap.v1.android.store.Callback;
import com.mobilestreams.msap.iap.v1.android.store.Deliverable;
import com.mobilestreams.msap.iap.v1.android.store.Entitlement;
import com.mobilestreams.msap.iap.v1.android.store.Price;
import com.mobilestreams.msap.iap.v1.android.store.Product;
import com.mobilestreams.msap.iap.v1.android.store.Purchase;
import com.mobilestreams.msap.iap.v1.android.store.Query;
import com.mobilestreams.msap.iap.v1.android.store.User;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONException;

class MobileStreamsClient extends AMABillingClient implements Callback {

	private final String TAG = "MobileStreamsClient";

	/**
	 * Holds the Product objects received so far; requestPurchase can only find products that a
	 * listing has added here.
	 */
	private ArrayAdapter<Product> adapter;
	private Query query;
	private static MobileStreamsClient instance;
	private static Activity activityInstance;
	/**
	 * Preset with three keys; configChannel only updates keys already present, so any other key in
	 * the blob is ignored.
	 */
	private HashMap<String, Object> attributes;
	Handler asyncHandler;

	private AlertDialog alert;
	/**
	 * These statics let MainConfiguration, built separately by MainService, read the settings
	 * without a reference to this client.
	 */
	private static User USER_ID;
	private static String MS_STORE_URL = "";
	private static String MS_APP_ID = "";
	private static byte[] MS_APP_KEY = null;
	/**
	 * Created in init, so init must run before getItemsDetails.
	 */
	private Semaphore blocker;

	public MobileStreamsClient(Activity activity, Handler h) {
		super(activity, h);

		attributes = new HashMap<String, Object>();
		attributes.put("store_url", "");
		attributes.put("app_id", "");
		attributes.put("app_key", "");

		asyncHandler = new Handler();
		instance = this;
		activityInstance = activity;
	}

	public static Activity getActivityInstance() {
		return activityInstance;
	}

	public static String getAppId() {
		return MS_APP_ID;
	}

	public static byte[] getAppKey() {
		return MS_APP_KEY;
	}

	/**
	 * Parses comma-separated decimal bytes, e.g. "1, -2,127" gives {1,-2,127}; any part outside
	 * -128..127, and an empty string, throw NumberFormatException.
	 */
	private byte[] getByteArray(String s) {
		String sa[] = s.split(",");
		byte[] result = new byte[sa.length];
		for (int i = 0; i < sa.length; i++)
			result[i] = Byte.valueOf(sa[i].trim());

		return result;
	}

	public static MobileStreamsClient getInstance() {
		return instance;
	}

	public static String getStoreURL() {
		return MS_STORE_URL;
	}

	public static User getUserID() {
		return USER_ID;
	}

	@Override
	public void configChannel(byte[] data) {
		// Big-endian layout: an int length and that many header bytes (skipped), an int pair
		// count, then per pair an int-prefixed key and an int-prefixed value. Too little data
		// throws BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(data);

		byte[] head = new byte[buffer.getInt()];
		buffer.get(head);

		int nTotalAttributes = buffer.getInt();

		for (int i = 0; i < nTotalAttributes; i++) {

			byte[] sKeyArr = new byte[buffer.getInt()];
			buffer.get(sKeyArr);
			// Decoded with the platform default charset.
			String sKey = new String(sKeyArr);

			byte[] sValueArr = new byte[buffer.getInt()];
			buffer.get(sValueArr);
			String sValue = new String(sValueArr);

			for (String key : attributes.keySet()) {
				// Case-insensitive, so "APP_ID" updates "app_id"; put on an existing key leaves
				// the key set unchanged, so the iteration continues.
				if (key.toLowerCase().equalsIgnoreCase(sKey))
					attributes.put(key, sValue);
			}
		}
	}

	@Override
	public void consumeItem(final String sku) {

		(new Thread() {
			public void run() {
				notifyConsumedFinished(
						AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED,
						sku);
			}
		}).start();

	}

	@Override
	public void dispose() {
		// Clearing the statics means a MainConfiguration built afterwards gets null settings.
		super.dispose();

		if (alert != null) {
			alert.cancel();
			alert = null;
		}

		instance = null;
		activityInstance = null;
		MS_STORE_URL = null;
		MS_APP_ID = null;
		MS_APP_KEY = null;
		USER_ID = null;

		System.gc();
	}

	@Override
	public void getItemsDetails(ArrayList<String> skus) {

		ArrayList<AMAItem> lifeCycleItems = new ArrayList<AMAItem>();

		if (skus == null || skus.size() == 0) {
			notifyRetrievedItemsDetails(
					AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED,
					null);
			return;
		}

		if (blocker.tryAcquire()) {
			// The fresh adapter is empty, so n below is 0, ref stays null and the listing starts
			// from the first product.
			adapter = new ProductAdapter(mActivity);

			Product ref = null;
			int inclusive = 0;

			int max = skus.size();
			int n = adapter.getCount();
			if (n > 0) {
				inclusive = 1;
				ref = adapter.getItem(n - 1);
			}

			try {
				query.listProductsAsync(null, "name", "asc", ref, inclusive,
						max);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void getOwnedItems() {
		try {

			query.listPurchasesAsync(USER_ID,
					"purchase.status.completed",
					"success_time", "dsc", null,
					0, 15);

		} catch (Exception e) {

			e.printStackTrace();
			(new Thread() {
				public void run() {
					notifyRetrievedItemsOwned(
							AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED,
							null);
				}
			}).start();
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Claims every activity result without reading it.
		System.out.println("activityResult MobileStreams");
		return true;
	}

	/**
	 * Forwards the six known statuses unchanged and returns true; any other value, null included,
	 * returns false without notifying.
	 */
	public boolean handlePayment(AMAPaymentStatus state, String sku) {
		boolean notify = true;
		if (state == AMAPaymentStatus.PAYMENT_STATUS_SENT) {
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT,
					sku);
		} else {
			if (state == AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED) {
				notifyPurchaseStateChanged(
						AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, sku);
			} else {
				if (state == AMAPaymentStatus.PAYMENT_STATUS_CANCELED) {
					notifyPurchaseStateChanged(
							AMAPaymentStatus.PAYMENT_STATUS_CANCELED, sku);
				} else {
					if (state == AMAPaymentStatus.PAYMENT_STATUS_FAILED) {
						notifyPurchaseStateChanged(
								AMAPaymentStatus.PAYMENT_STATUS_FAILED, sku);
					} else {
						if (state == AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM) {
							notifyPurchaseStateChanged(
									AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM,
									sku);
						} else {

							if (state == AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS) {
								notifyPurchaseStateChanged(
										AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS,
										sku);
							} else {
								notify = false;
							}
						}
					}
				}
			}
		}
		return notify;
	}

	@Override
	public void init() {

		super.init();
		TelephonyManager tm = (TelephonyManager) mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The device id from TelephonyManager becomes the user identity for purchase queries; the
		// call needs the phone-state permission.
		String deviceId = tm.getDeviceId();
		USER_ID = new User(deviceId);

		if (attributes.get("store_url") != null)
			MS_STORE_URL = (String) attributes.get("store_url");
		else
			MS_STORE_URL = "http://hk4.msap.ws/iap_uat";

		// Must come before the Query below, because MainConfiguration copies these statics in its
		// constructor.
		MS_APP_ID = (String) attributes.get("app_id");
		MS_APP_KEY = getByteArray((String) attributes.get("app_key"));

		query = new Query(new MainConfiguration(mActivity),
				MainClock.clock, this);

		adapter = new ProductAdapter(mActivity);

		// The fresh semaphore holds one permit, so the tryAcquire below always succeeds and the
		// probe holds the permit until a callback releases it.
		blocker = new Semaphore(1);

		if (blocker.tryAcquire()) {
			Log.d("MainActivity", "Begin loading product from store...");

			Product ref = null;
			int inclusive = 0;
			// Asking for exactly one product is how onListProductsRequestSuccess tells this reply
			// apart.
			int sizeToLoad = 1;

			int n = adapter.getCount();
			if (n > 0) {
				inclusive = 1;
				ref = adapter.getItem(n - 1);
			}

			try {
				query.listProductsAsync(null, "name", "asc", ref, inclusive,
						sizeToLoad);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * These single-item and list callbacks only log; this class issues no queries that lead to
	 * them.
	 */
	@Override
	public void onGetDeliverableRequestSuccess(Deliverable d, Object tag) {
		Log.d(TAG, "onGetDeliverableRequestSuccess");
	}

	@Override
	public void onGetEntitlementRequestSuccess(Entitlement e, Object tag) {
		Log.d(TAG, "onGetEntitlementRequestSuccess");
	}

	@Override
	public void onGetProductRequestSuccess(Product p, Object tag) {
		Log.d(TAG, "onGetProductRequestSuccess");
	}

	@Override
	public void onGetPurchaseRequestSuccess(Purchase p, Object tag) {
		Log.d(TAG, "onGetPurchaseRequestSuccess");
	}

	@Override
	public void onListDeliverablesRequestSuccess(Deliverable[] deliverables, Object tag) {
		Log.d(TAG, "onListDeliverablesRequestSuccess");
	}

	@Override
	public void onListEntitlementsRequestSuccess(Entitlement[] entitlements,
			Object tag) {
		Log.d(TAG, "onListEntitlementsRequestSuccess");
	}

	@Override
	public void onListProductsRequestSuccess(Product[] products, Object tag) {
		Log.d(TAG, "onListProductsRequestSuccess");

		// A single-product answer is the probe sent from init().
		if (products.length == 1) {
			System.out.println("IT SHOULD BE INIT SUCCESS");
			(new Thread() {
				public void run() {
					notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
				}
			}).start();
		} else {
			ArrayList<AMAItem> lifeCycleItems = new ArrayList<AMAItem>();

			for (Product product : products) {

				Log.d(TAG, "Adding product " + product.getName() + " type "
						+ product.getType() + " id " + product.getId());
				// Added so requestPurchase can later find the product by name.
				adapter.add(product);

				AMAItemType type = AMAItemType.TYPE_UNKNOWN;
				Price price = null;
				String[] paymentMethods = product.listPaymentMethods();

				// When several payment methods exist, the price of the last one listed is used.
				for (String pm : paymentMethods) {
					price = product.getPaymentMethodPrice(pm);
				}

				// Type code 1 maps to consumable; every other code leaves TYPE_UNKNOWN.
				if (product.getType() == 1)
					type = AMAItemType.TYPE_CONSUMABLE;
				else if (product.getType() == 1)
					type = AMAItemType.TYPE_ENTITLED;

				AMAItem p = null;
				try {
					// The price text is amount, a space, then currency, e.g. 0.99 and "USD" give
					// "0.99 USD".
					p = new AMAItem(null, product.getName() + "",
							type, price.getAmount() + " "
									+ price.getCurrency(),
							"", "amount" + product.getName());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				lifeCycleItems.add(p);
			}

			if (products.length < 15)
				Log.d(TAG, "Product list is capped");

			// Pad the list with empty items for mapped SKUs the store did not return.
			if (getAllMappedSkus().size() > products.length) {
				// E.g. 5 mapped SKUs and 3 returned products give diff 2, so two empty items make
				// the list 5 long.
				int diff = getAllMappedSkus().size() - products.length;
				for (int i = 0; i < diff; i++) {
					AMAItem p = null;
					try {
						p = new AMAItem(null, null,
								AMAItemType.TYPE_UNKNOWN, null, "", null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					lifeCycleItems.add(p);
				}

			}

			// If notifying success throws, a failure with no items is reported instead.
			try {
				notifyRetrievedItemsDetails(
						AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED,
						lifeCycleItems);
			} catch (Exception e) {
				notifyRetrievedItemsDetails(
						AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED,
						null);
				e.printStackTrace();
			}
		}
		Log.d(TAG, "Finish loading product from store");
		// Reached on both branches, freeing the permit for the next getItemsDetails.
		blocker.release();
	}

	@Override
	public void onListPurchasesRequestSuccess(Purchase[] purchases, Object tag) {

		Log.d(TAG, "onListPurchasesRequestSuccess");

		ArrayList<String> ownedSkus = new ArrayList<String>();

		for (int i = 0; i < purchases.length; i++) {
			Log.d(TAG, "onListPurchasesRequestSuccess " + i + " "
					+ purchases[i].getProduct().getName());
			// The product name serves as the SKU, the same key requestPurchase matches on.
			ownedSkus.add(purchases[i].getProduct().getName());
		}

		notifyRetrievedItemsOwned(
				AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED,
				ownedSkus);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
	}

	@Override
	public void onRequestFailure(Exception e, Object tag) {
		// Every failure releases the permit, but only the SDK's UnexpectedServerException, matched
		// on the class-name text, reports initialization failure; other exceptions are only
		// logged.
		Log.d(TAG, "onRequestFailure");
		e.printStackTrace();
		if (tag != null)
			System.out.println(tag.toString());

		// Class.toString() gives "class " plus the full name, so removing "class" and trimming
		// leaves the bare name to compare.
		if (e.getClass()
				.toString()
				.replace("class", "")
				.trim()
				.equalsIgnoreCase(
						"com.mobilestreams.msap.iap.v1.android.common.UnexpectedServerException")) {
			System.out.println("I should send INITIALIZATION_FAILED");
			(new Thread() {
				public void run() {
					notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
				}
			}).start();
		}
		blocker.release();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
	}

	@Override
	public boolean requestPurchase(String sku) {

		System.out.println("Request Purchase " + sku);

		Product target = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getName().trim()
					.equalsIgnoreCase(sku.trim())) {
				target = adapter.getItem(i);
			}
		}

		if (target != null) {
			Intent intent = new Intent(mActivity, ProductActivity.class);
			intent.putExtra(ProductActivity.INTENT_EXTRA_PRODUCT_NAME, target);
			mActivity.startActivity(intent);
		}
		return true;
	}

	/**
	 * Used as a growable list of Product through add, getCount and getItem; no layout resource is
	 * given.
	 */
	private static class ProductAdapter extends ArrayAdapter<Product> {
		public ProductAdapter(Context context) {
			super(context, -1);
		}
	}
}
