package com.garsazo.billingmanager;

/**
 * The possible consumption process statuses.
 */
public enum AMAConsumptionStatus {
	/** An undefined consumption status. It does not offer any information about the consumption process status */
	CONSUMPTION_STATUS_UNDEFINED,
	/** The consumption process succeeded */
	CONSUMPTION_STATUS_SUCCEEDED,
	/** The consumption process was canceled by the user */
	CONSUMPTION_STATUS_CANCELED,
	/** The consumption process was not canceled by the user but for some other unspecified reason failed */
	CONSUMPTION_STATUS_FAILED,
	/** The consumption process is not supported. */
	CONSUMPTION_STATUS_UNSUPPORTED,
	/** The item sent to the consumption process is invalid. */
	CONSUMPTION_STATUS_INVALID_ITEM;
	
	/**
	 * Returns the AMAConsumptionStatus enum value for the provided int value.
	 * @param val A numeric value that corresponds to an AMAConsumptionStatus enum value.
	 * @return An AMAConsumptionStatus enum value.
	 */
	public static AMAConsumptionStatus valueOf(int val) {
		// The numeric value is the declaration index, so reordering or inserting constants changes
		// the mapping. Negative or too large values give CONSUMPTION_STATUS_UNDEFINED.
		AMAConsumptionStatus[] types = AMAConsumptionStatus.values();
		return  (val >= 0 && val < types.length)?types[val]:AMAConsumptionStatus.CONSUMPTION_STATUS_UNDEFINED;
	}
}
