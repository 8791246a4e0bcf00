/*
 * Holds one catalog product parsed from a JSON object. The string constructors call decodeJson,
 * which copies only the keys that are present, so an absent sku, name, description or
 * priceFormatted stays null, price stays 0.0 and purchased stays false. The no-argument form makes
 * an empty product with a null sku, which KurioClient uses to fill unused slots.
 */
package com.garsazo.billing.kurio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product class, contains data related to a product (purchased or available to purchase)
 */
public class Product 
{
	String type;
	String currencySymbol;
	String name;
	String reference;
	String sku;
	String priceFormatted;
	String description;
	double price;
	boolean purchased;


	public Product() {
		super();

	}

	/**
	 * type is never read from the JSON; only this constructor sets it.
	 */
	public Product(String type,String jsonString)throws JSONException
	{
		super();
		this.type = type;
		this.decodeJson(jsonString);
	}
	public Product(String jsonString)throws JSONException
	{
		super();


		this.decodeJson(jsonString);
	}
	/**
	 * Throws JSONException when the text is not a JSON object or a present key has the wrong value
	 * type, e.g. purchased given as a number.
	 */
	private void decodeJson(String jsonString)throws JSONException
	{
		JSONObject json = new JSONObject(jsonString);

		if (json.has("sku")) {
			this.sku = json.getString("sku");
		}
		if (json.has("priceFormatted")) {
			this.priceFormatted = json.getString("priceFormatted");
		}
		if (json.has("price")) {
			this.price = json.getDouble("price");
		}
		if (json.has("name")) {
			this.name = json.getString("name");
		}
		if (json.has("description")) {
			this.description = json.getString("description");
		}		
		if (json.has("purchased")) {
			this.purchased = json.getBoolean("purchased");
		}			
	}
	public String getCurrencySymbol() {
		return currencySymbol;
	}
	public String getDescription() {
		return description;
	}
	public String getName() {
		return name;
	}
	public double getPrice() {
		return price;
	}
	public String getPriceFormatted() {
		return priceFormatted;
	}
	public String getSku() {
		return sku;
	}
	public String getType() {
		return type;
	}
	public boolean isPurchased() {
		return purchased;
	}
	public void setSku(String sku) {
		this.sku = sku;
	}

}
