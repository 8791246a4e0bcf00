package com.garsazo.billingmanager;

/**
 * The possible retrieval items process statuses, data type used by {@link AMABillingObserver}.onRetrieveItemsDetails
 */
public enum AMARetrieveItemsStatus {
	/** An unknown retrieve status. It does not offer any information about the retrieve status */
	RETRIEVE_STATUS_UNKNOWN, 
	/** The operation is not supported */
	RETRIEVE_STATUS_UNSUPPORTED,
	/** The activity caller ownership list was successfully obtained */
	RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED,
	/** The activity caller ownership process failed */
	RETRIEVE_STATUS_OWNED_ITEMS_FAILED,
	/** The item details were successfully obtained */
	RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED,
	/** The item details retrieval process failed */
	RETRIEVE_STATUS_ALL_ITEMS_FAILED;
	
	/**
	 * Returns the AMARetrieveItemsStatus enum value for the provided int value.
	 * @param val A numeric value that corresponds to an AMARetrieveItemsStatus enum value.
	 * @return An AMARetrieveItemsStatus enum value.
	 */
	public static AMARetrieveItemsStatus valueOf(int val) {
		// The index follows declaration order, so 5 gives RETRIEVE_STATUS_ALL_ITEMS_FAILED.
		// Anything outside 0 to 5 gives RETRIEVE_STATUS_UNKNOWN.
		AMARetrieveItemsStatus[] types = AMARetrieveItemsStatus.values();
		return  (val >= 0 && val < types.length)?types[val]:AMARetrieveItemsStatus.RETRIEVE_STATUS_UNKNOWN;
	}
}
