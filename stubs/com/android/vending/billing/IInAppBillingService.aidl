/*
 * Stand-in for the interface of the Play Store's in-app billing service (version 3), which only
 * the Play Store app provides: the calls GoogleClient makes, in the forms it makes them.
 */
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
