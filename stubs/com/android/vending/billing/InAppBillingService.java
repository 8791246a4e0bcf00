/*
 * Stand-in for the Play Store app's in-app billing service (version 3), absent here. It starts as
 * the rules for store stand-ins say: an empty catalogue, nothing owned, and each purchase left
 * unpaid; only addProduct and payNextPurchase, called by tests alone, change that. Its buy intent
 * opens PurchaseActivity, the stand-in for the store's purchase screen.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Details JSON by product id */
	static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	/** Purchase data by product id, for the paid purchases not yet consumed */
	static final Map<String, JSONObject> purchases = new LinkedHashMap<String, JSONObject>();
	static boolean payNext;

	private final Context context;

	/** @param context The context the store's buy intents are made in */
	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** For tests alone: puts a product in the catalogue. */
	public static void addProduct(String productId, String price, String title, String description)
			throws JSONException {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("price", price).put("title", title).put("description", description).toString());
	}

	/** For tests alone: the next purchase gets paid. */
	public static void payNextPurchase() {
		payNext = true;
	}

	/** For tests alone: the store as it starts. */
	public static void reset() {
		catalogue.clear();
		purchases.clear();
		payNext = false;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku));
			}
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return answer(RESULT_ITEM_UNAVAILABLE);
		}
		if (purchases.containsKey(sku)) {
			return answer(RESULT_ITEM_ALREADY_OWNED);
		}
		Intent screen = new Intent().setClassName("com.android.vending", PurchaseActivity.class.getName())
				.putExtra("packageName", packageName).putExtra("productId", sku);
		Bundle answer = answer(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Only INAPP_PURCHASE_DATA_LIST comes back and continuationToken is ignored; the Play
		// service also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
		ArrayList<String> data = new ArrayList<String>();
		for (JSONObject purchase : purchases.values()) {
			data.add(purchase.toString());
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> purchase : purchases.entrySet()) {
			if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
				purchases.remove(purchase.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
