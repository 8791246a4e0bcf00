/*
 * Stand-in for the MSAP store SDK's Callback: how a Query answers. Each answer comes on the main
 * looper, after the request's call has returned.
 */
package com.mobilestreams.msap.iap.v1.android.store;

public interface Callback {

	void onGetDeliverableRequestSuccess(Deliverable deliverable, Object tag);

	void onGetEntitlementRequestSuccess(Entitlement entitlement, Object tag);

	void onGetProductRequestSuccess(Product product, Object tag);

	void onGetPurchaseRequestSuccess(Purchase purchase, Object tag);

	void onListDeliverablesRequestSuccess(Deliverable[] deliverables, Object tag);

	void onListEntitlementsRequestSuccess(Entitlement[] entitlements, Object tag);

	void onListProductsRequestSuccess(Product[] products, Object tag);

	void onListPurchasesRequestSuccess(Purchase[] purchases, Object tag);

	void onRequestFailure(Exception e, Object tag);
}
