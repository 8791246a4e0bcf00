/*
 * Stand-in for the Amazon IAP SDK's PurchasingService, which no registry here serves and whose
 * Appstore does not run here. It answers as the store does for a sandbox user, each answer
 * posted to the main looper for the registered listener: the catalogue is empty, nothing is
 * owned and no purchase is paid, unless a test's own call puts products in or pays the next
 * purchase.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class PurchasingService {

	public static final boolean IS_SANDBOX_MODE = true;

	private static final String TAG = "PurchasingService";
	private static final UserData SANDBOX_USER = new UserData("sandboxUser", "US");

	private static PurchasingListener listener;
	private static final Map<String, Product> catalogue = new HashMap<String, Product>();
	private static final List<Receipt> paidReceipts = new ArrayList<Receipt>();
	private static boolean nextPurchasePaid;

	/**
	 * The context is ignored here, unlike the Amazon SDK, which uses it.
	 */
	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		final RequestId requestId = new RequestId();
		answer(to -> to.onUserDataResponse(
				new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, SANDBOX_USER)));
		return requestId;
	}

	public static RequestId getProductData(Set<String> skus) {
		final Map<String, Product> productData = new HashMap<String, Product>();
		final Set<String> unavailableSkus = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				productData.put(sku, catalogue.get(sku));
			} else {
				unavailableSkus.add(sku);
			}
		}
		answer(to -> to.onProductDataResponse(
				new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, productData, unavailableSkus)));
		// This id is new and unrelated to the answer, unlike the Amazon SDK, whose response
		// carries the request's id.
		return new RequestId();
	}

	public static RequestId purchase(String sku) {
		final RequestId requestId = new RequestId();
		final Product product = catalogue.get(sku);
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
		Receipt receipt = null;
		if (nextPurchasePaid && product == null) {
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		} else if (nextPurchasePaid) {
			receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date());
			paidReceipts.add(receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		nextPurchasePaid = false;
		final PurchaseResponse response = new PurchaseResponse(requestId, SANDBOX_USER, status, receipt);
		answer(to -> to.onPurchaseResponse(response));
		return requestId;
	}

	/**
	 * The reset flag is ignored and every receipt comes back each time, unlike Amazon, where false
	 * returns only the updates since the last call.
	 */
	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId requestId = new RequestId();
		final List<Receipt> receipts = new ArrayList<Receipt>(paidReceipts);
		answer(to -> to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, SANDBOX_USER, receipts)));
		return requestId;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		// Only logs here; the Amazon SDK reports the fulfillment to the Appstore.
		Log.d(TAG, "fulfillment of " + receiptId + ": " + result);
	}

	/** Tests only: puts a product in the catalogue. */
	public static void addProduct(String sku, ProductType type, String price, String title, String description) {
		catalogue.put(sku, new Product(sku, type, price, title, description));
	}

	/** Tests only: the next purchase is paid. */
	public static void payNextPurchase() {
		nextPurchasePaid = true;
	}

	/** Tests only: empties the catalogue, forgets the paid receipts and leaves the next purchase unpaid. */
	public static void reset() {
		catalogue.clear();
		paidReceipts.clear();
		nextPurchasePaid = false;
	}

	/** Posts an answer to the main looper, for the listener registered when it was asked for. */
	private static void answer(final Consumer<PurchasingListener> answer) {
		final PurchasingListener to = listener;
		if (to != null) {
			new Handler(Looper.getMainLooper()).post(() -> answer.accept(to));
		}
	}
}
