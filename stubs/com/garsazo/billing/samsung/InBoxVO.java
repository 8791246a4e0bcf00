/*
 * Stand-in for the inbox value object of Samsung's IAP helper: one item the user bought, as
 * SamsungIapHelper hands it to its inbox listener.
 */
package com.garsazo.billing.samsung;

public class InBoxVO {

	private final String mItemId;
	private final String mType;

	InBoxVO(String itemId, String type) {
		mItemId = itemId;
		mType = type;
	}

	public String getItemId() {
		return mItemId;
	}

	/** "00" consumable, "01" non-consumable, "02" subscription. */
	public String getType() {
		return mType;
	}
}
