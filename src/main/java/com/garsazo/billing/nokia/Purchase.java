/*
 * Reads a purchase's product id and purchase token with optString, so absent keys do not fail the
 * parse. GoogleClient stores each token under mProductId for a later consume.
 */
package com.garsazo.billing.nokia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the JSON the billing service returns for it (an entry of
 * INAPP_PURCHASE_DATA_LIST or the INAPP_PURCHASE_DATA of a purchase result).
 */
public class Purchase
{

	public String mProductId;
	/** The token that consuming the purchase needs */
	public String mToken;

	/**
	 * @param json The purchase data
	 * @throws JSONException If the data is not a JSON object
	 */
	public Purchase(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		mProductId = object.optString("productId");
		mToken = object.optString("purchaseToken");
	}
}
