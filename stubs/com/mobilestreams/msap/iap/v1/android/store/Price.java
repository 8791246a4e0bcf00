/*
 * Stand-in for the MSAP store SDK's Price: an amount in a currency.
 */
package com.mobilestreams.msap.iap.v1.android.store;

public class Price {

	private final double amount;
	private final String currency;

	public Price(double amount, String currency) {
		this.amount = amount;
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}
}
