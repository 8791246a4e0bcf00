package com.garsazo.billingmanager;

/**
 * The possible payment process statuses, data type used by purchase state change notifications.
 */
public enum AMAPaymentStatus {
	/** An undefined purchase status. It does not offer any information about the purchase status. */
	PAYMENT_STATUS_UNDEFINED,
	/** The payment process succeeded. */
	PAYMENT_STATUS_SUCCEEDED,
	/** The payment process was canceled by the user. */
	PAYMENT_STATUS_CANCELED,
	/** The payment process was not canceled by the user but for some other reason failed. */
	PAYMENT_STATUS_FAILED,
	/** The payment process failed because the user already owns the requested item. */
	PAYMENT_STATUS_ALREADY_ENTITLED,
	/** The payment has been sent by the user but is not yet completed. */
	PAYMENT_STATUS_IN_PROGRESS,
	/** The item SKU sent to the payment process is invalid. */
	PAYMENT_STATUS_INVALID_ITEM,
	/** The payment process started but the purchase status can't be determined yet. */
	PAYMENT_STATUS_SENT,
	/** The payment service has died while the user was using it.*/
	PAYMENT_STATUS_SERVICE_HAS_DIED, 
	/**Cannot initialize the maketplace service.*/
	PAYMENT_STATUS_CHECK_CONNECTION;
	
	/**
	 * Returns the AMAPaymentStatus enum value for the provided int value.
	 * @param val A numeric value that corresponds to an AMAPaymentStatus enum value.
	 * @return An AMAPaymentStatus enum value.
	 */
	public static AMAPaymentStatus valueOf(int val) {
		// The index follows declaration order, so 6 gives PAYMENT_STATUS_INVALID_ITEM. Anything
		// outside 0 to 9 gives PAYMENT_STATUS_UNDEFINED; new constants belong at the end to keep
		// existing values.
		AMAPaymentStatus[] types = AMAPaymentStatus.values();
		return  (val >= 0 && val < types.length)?types[val]:AMAPaymentStatus.PAYMENT_STATUS_UNDEFINED;
	}
}
