/*
 * Stand-in for the Kurio ADK's billing helper, which talks to the Kurio store. The store's
 * catalogue is empty and nothing is purchased unless a test puts products in; a purchase answers
 * as cancelled unless a test made it pay, and a paid product is purchased in later inventories.
 * Every answer comes later, on the main looper.
 */
package com.garsazo.billing.kurio;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppbillingHelper {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = -1005;

	/** The store's products, and the code the next purchase answers with: set by tests alone. */
	private static final ArrayList<Product> storeProducts = new ArrayList<Product>();
	private static int nextPurchaseCode = RESULT_USER_CANCELED;

	/** The app's credentials, which the ADK sends to the Kurio store. */
	final String appKey;
	final String appSecret;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int purchaseRequestCode = -1;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(Error error);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(Error error, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(Error error, PurchaseResponse purchase);
	}

	public AppbillingHelper(Activity activity, String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public void startBillingService(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new Error(RESULT_OK, "Setup successful"));
			}
		});
	}

	/** @param skus the products to query, or null for the whole catalogue */
	public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				ArrayList<Product> products = new ArrayList<Product>();
				for (Product product : storeProducts) {
					if (skus == null || skus.contains(product.getSku())) {
						products.add(product);
					}
				}
				listener.onQueryInventoryFinished(new Error(RESULT_OK, "Inventory refreshed"), new Inventory(products));
			}
		});
	}

	public void purchaseItem(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseRequestCode = requestCode;
		final int code = nextPurchaseCode;
		nextPurchaseCode = RESULT_USER_CANCELED;
		handler.post(new Runnable() {
			public void run() {
				if (code != RESULT_OK) {
					listener.onIabPurchaseFinished(new Error(code, code == RESULT_USER_CANCELED ? "User canceled" : "Purchase failed"), null);
					return;
				}
				for (Product product : storeProducts) {
					if (product.getSku().equals(sku)) {
						product.purchased = true;
					}
				}
				SimpleDateFormat orderDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
				orderDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date now = new Date();
				listener.onIabPurchaseFinished(new Error(RESULT_OK, "Purchase successful"),
						new PurchaseResponse(sku + "." + now.getTime(), orderDateFormat.format(now)));
			}
		});
	}

	/** @return whether the result answers this helper's purchase request */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == purchaseRequestCode;
	}

	/** Drops the answers not given yet. */
	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}

	/** Test use only: puts a product, not purchased, in the store's catalogue. */
	public static void addProduct(String sku, String name, String priceFormatted, String description) {
		Product product = new Product();
		product.sku = sku;
		product.name = name;
		product.priceFormatted = priceFormatted;
		product.description = description;
		storeProducts.add(product);
	}

	/** Test use only: the code the next purchase answers with; 0 makes it pay. */
	public static void answerNextPurchase(int code) {
		nextPurchaseCode = code;
	}

	/** Test use only: empties the catalogue and lets the next purchase answer as cancelled. */
	public static void reset() {
		storeProducts.clear();
		nextPurchaseCode = RESULT_USER_CANCELED;
	}
}
