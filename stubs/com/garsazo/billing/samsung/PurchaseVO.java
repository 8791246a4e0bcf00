/*
 * Stand-in for the purchase value object of Samsung's IAP helper: the purchase the IAP app's
 * payment screen returns as JSON text.
 */
package com.garsazo.billing.samsung;

public class PurchaseVO {

	private final String mJsonString;

	public PurchaseVO(String jsonString) {
		mJsonString = jsonString;
	}

	@Override
	public String toString() {
		return mJsonString;
	}
}
