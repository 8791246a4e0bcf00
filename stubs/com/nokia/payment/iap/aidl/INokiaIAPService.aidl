/*
 * Stand-in for the service interface of the Nokia In-App Payment Enabler, which only a Nokia X
 * device provides: the five calls NokiaXClient makes, in the forms it makes them.
 */
package com.nokia.payment.iap.aidl;

import android.os.Bundle;

interface INokiaIAPService {

	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getProductDetails(int apiVersion, String packageName, String type, in Bundle productIds);

	Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type,
			String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, in Bundle productIds,
			String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken);
}
