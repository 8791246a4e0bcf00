/*
 * Parses one product's JSON into public fields with optString, so a missing key does not fail the
 * parse; only input that is not a JSON object throws. GoogleClient builds its items from these
 * fields.
 */
package com.garsazo.billing.nokia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product, read from the JSON the billing service returns in its DETAILS_LIST.
 */
public class ProductDetails
{

	public String mProductId;
	public String mPrice;
	public String mTitle;
	public String mDescription;

	/**
	 * @param json One entry of the service's DETAILS_LIST
	 * @throws JSONException If the entry is not a JSON object
	 */
	public ProductDetails(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		mProductId = object.optString("productId");
		mPrice = object.optString("price");
		mTitle = object.optString("title");
		mDescription = object.optString("description");
	}
}
