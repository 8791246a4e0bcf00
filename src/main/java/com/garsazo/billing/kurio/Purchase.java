/*
 * Parses a purchase record from JSON, where orderId, orderDate and orderedProduct are all required
 * and a missing one throws JSONException. The nested product text is decoded by Product with type
 * inapp.
 */
package com.garsazo.billing.kurio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Purchase class, contains data related to a purchased product 
 *
 */
public class Purchase {
	Date orderDate;
	String orderId;
	Product orderedProduct;
	private SimpleDateFormat orderDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");


	public Purchase(String jsonString)throws JSONException,ParseException
	{
		// The zone is set before parsing so the dd/MM/yyyy HH:mm text is read as UTC; a date in
		// any other form throws ParseException.
		orderDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject json = new JSONObject(jsonString);
		this.orderId = json.getString("orderId");
		this.orderDate = orderDateFormat.parse(json.getString("orderDate"));
		this.orderedProduct = new Product("inapp",json.getString("orderedProduct"));
	}


	public Date getOrderDate() {
		return orderDate;
	}
	public SimpleDateFormat getOrderDateFormat() {
		return orderDateFormat;
	}
	public String getOrderId() {
		return orderId;
	}
	public Product getOrderedProduct() {
		return orderedProduct;
	}
}
