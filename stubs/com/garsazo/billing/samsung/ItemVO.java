/*
 * Stand-in for the item value object of Samsung's IAP helper: one item of the store's item list,
 * as SamsungIapHelper hands it to its item-list listener.
 */
package com.garsazo.billing.samsung;

public class ItemVO {

	private final String mItemId;
	private final String mType;
	private final String mItemName;
	private final String mItemPriceString;
	private final String mItemDesc;

	ItemVO(String itemId, String type, String itemName, String itemPriceString, String itemDesc) {
		mItemId = itemId;
		mType = type;
		mItemName = itemName;
		mItemPriceString = itemPriceString;
		mItemDesc = itemDesc;
	}

	public String getItemId() {
		return mItemId;
	}

	/** "00" consumable, "01" non-consumable, "02" subscription. */
	public String getType() {
		return mType;
	}

	public String getItemName() {
		return mItemName;
	}

	public String getItemPriceString() {
		return mItemPriceString;
	}

	public String getItemDesc() {
		return mItemDesc;
	}
}
