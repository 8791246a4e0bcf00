/*
 * Stand-in for the Amazon IAP SDK's FulfillmentResult, which no registry here serves: how an app reports
 * the delivery of a receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	/**
	 * Only FULFILLED; Amazon's enum also has UNAVAILABLE.
	 */
	FULFILLED
}
