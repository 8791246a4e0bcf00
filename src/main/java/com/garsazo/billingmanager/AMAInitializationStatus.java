package com.garsazo.billingmanager;

/** 
 * The possible initialization process statuses, data type used by {@link AMABillingObserver}.onInitializationFinished(AMAInitializationStatus)
 */
public enum AMAInitializationStatus {
	/** An undefined initialization status. It does not offer any information about the initialization status*/
	INITIALIZATION_STATUS_UNDEFINED,
	/** The initialization process succeeded*/
	INITIALIZATION_STATUS_SUCCEEDED,
	/** The initialization process was canceled by the user */
	INITIALIZATION_STATUS_CANCELED,
	/** The initialization process has already been completed */
	INITIALIZATION_STATUS_ALREADY_DONE,
	/** The initialization process was not canceled by the user but for some other unspecified reason failed */
	INITIALIZATION_STATUS_FAILED;
	
	/**
	 * Returns the AMAInitializationStatus enum value for the provided int value.
	 * @param val A numeric value that corresponds to an AMAInitializationStatus enum value.
	 * @return An AMAInitializationStatus enum value.
	 */
	public static AMAInitializationStatus valueOf(int val) {
		// The index follows declaration order: 4 gives INITIALIZATION_STATUS_FAILED, while 5 or a
		// negative value gives INITIALIZATION_STATUS_UNDEFINED.
		AMAInitializationStatus[] types = AMAInitializationStatus.values();
		return  (val >= 0 && val < types.length)?types[val]:AMAInitializationStatus.INITIALIZATION_STATUS_UNDEFINED;
	}
}
