package com.garsazo.billingmanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to unify Items formatting
 * 
 * 
 */
public class AMAItem {

	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;
	AMAItemType mType;
	String mJson;
	String mMappedSku;
	private final String PRODUCT_MAPPED_SKU = "productMappedId";
	private final String PRODUCT_SKU = "productId";
	private final String PRODUCT_TYPE = "type";
	private final String PRODUCT_PRICE = "price";
	private final String PRODUCT_TITLE = "title";
	private final String PRODUCT_DESCRIPTION = "description";

	/**
	 * Creates a new item based on the provided json string.
	 * @param jsonStr A string that contains the json object of the item.
	 * @throws JSONException
	 */
	public AMAItem(String jsonStr) throws JSONException {
		mJson = jsonStr;
		JSONObject json = new JSONObject(mJson);
		// optString returns an empty string for missing keys, so absent fields become empty rather
		// than null.
		this.mSku = json.optString(PRODUCT_SKU);

		// The enum's own valueOf(String) throws IllegalArgumentException, not JSONException, when
		// the type is missing or not an exact constant name.
		this.mType = AMAItemType.valueOf(json.optString(PRODUCT_TYPE));
		this.mPrice = json.optString(PRODUCT_PRICE);
		this.mTitle = json.optString(PRODUCT_TITLE);
		this.mDescription = json.optString(PRODUCT_DESCRIPTION);
		this.mMappedSku = json.optString(PRODUCT_MAPPED_SKU);
	}

	/**
	 * Creates a new item based on the provided fields.
	 * @param mappedSku The item's mapped SKU. If it is <code>null</code> or empty then the SKU is set as mapped SKU.
	 * @param sku The item's SKU.
	 * @param type The item's type.
	 * @param price The item's price.
	 * @param title The item's title.
	 * @param description The item's description.
	 * @throws JSONException
	 */
	public AMAItem(String mappedSku, String sku, AMAItemType type, String price,
			String title, String description) throws JSONException {
		super();
		this.mSku = sku;
		// A null or empty mapped SKU falls back to the SKU, so getMappedSku() is non-null whenever
		// sku is.
		if (mappedSku == null || mappedSku.length() == 0) {
			this.mMappedSku = sku;
		} else {
			this.mMappedSku = mappedSku;
		}

		this.mType = type;
		this.mPrice = price;
		this.mTitle = title;
		this.mDescription = description;
		JSONObject json = new JSONObject();
		json.put(PRODUCT_SKU, mSku);
		json.put(PRODUCT_MAPPED_SKU, mMappedSku);
		// The JSON constructor reads this field back with valueOf(String), so the stored value
		// must be the constant's name.
		json.put(PRODUCT_TYPE, mType);
		json.put(PRODUCT_PRICE, mPrice);
		json.put(PRODUCT_TITLE, mTitle);
		json.put(PRODUCT_DESCRIPTION, mDescription);
		mJson = json.toString();
	}

	/**
	 * Returns the item's description.
	 * @return The item's description.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Returns the item's mapped sku
	 * @return The item's mapped sku.
	 */
	public String getMappedSku() {
		return mMappedSku;
	}

	/**
	 * Returns the item's price.
	 * @return The item's price.
	 */
	public String getPrice() {
		return mPrice;
	}

	/**
	 * Returns the item's sku.
	 * @return The item's sku.
	 */
	public String getSku() {
		return mSku;
	}

	/**
	 * Returns the item's title.
	 * @return The item's title.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the item's type.
	 * @return The item's type.
	 */
	public AMAItemType getType() {
		return mType;
	}

	protected void setMappedSku(String mappedSku) {
		// Unlike the constructor, this applies no fallback to the SKU. The JSON is rebuilt so
		// toString() reflects the new value.
		this.mMappedSku = mappedSku;
		JSONObject json = new JSONObject();
		try {
			json.put(PRODUCT_SKU, mSku);
			json.put(PRODUCT_MAPPED_SKU, mMappedSku);
			json.put(PRODUCT_TYPE, mType);
			json.put(PRODUCT_PRICE, mPrice);
			json.put(PRODUCT_TITLE, mTitle);
			json.put(PRODUCT_DESCRIPTION, mDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mJson = json.toString();
	}

	@Override
	public String toString() {
		// Returns the JSON form, which the String constructor accepts to rebuild the item.
		return mJson;
	}
}
