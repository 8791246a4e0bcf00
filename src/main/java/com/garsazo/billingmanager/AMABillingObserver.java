package com.garsazo.billingmanager;

import java.util.ArrayList;

/**
 * Receives the results of the billing requests. An observer is registered with the
 * {@link AMABillingManager}, which registers it with every billing client it created.
 */
public interface AMABillingObserver {

	/**
	 * Called when a billing client finished its initialization.
	 * @param result The initialization status.
	 */
	void onInitializationFinished(AMAInitializationStatus result);

	/**
	 * Called with the details of the requested items.
	 * @param result The retrieve status.
	 * @param items The details of the items, or <code>null</code>.
	 * @param channel The channel that answered.
	 */
	void onRetrieveItemsDetails(AMARetrieveItemsStatus result, ArrayList<AMAItem> items, AMABillingChannel channel);

	/**
	 * Called with the game skus of the owned items.
	 * @param result The retrieve status.
	 * @param items The owned items, or <code>null</code>.
	 * @param channel The channel that answered.
	 */
	void onRetrieveItemsOwned(AMARetrieveItemsStatus result, ArrayList<String> items, AMABillingChannel channel);

	/**
	 * Called when the state of a purchase changed.
	 * @param result The payment status.
	 * @param item The game sku of the item, or <code>null</code>.
	 */
	void onPurchaseStateChanged(AMAPaymentStatus result, String item);

	/**
	 * Called when the consumption of an item finished.
	 * @param result The consumption status.
	 * @param item The game sku of the consumed item, or <code>null</code>.
	 * @param channel The channel that answered.
	 */
	void onConsumedFinished(AMAConsumptionStatus result, String item, AMABillingChannel channel);
}
