/*
 * Parses a purchase reply in which orderId and orderDate are optional strings and an optional
 * errors array becomes Error objects built from a code and a message. A second constructor builds
 * a reply directly from the two strings.
 */
package com.garsazo.billing.kurio;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseResponse {
	/**
	 * Stays null unless the JSON held an errors key, which includes every object made by the
	 * two-string constructor.
	 */
	ArrayList<Error> errors;
	String orderId;
	String orderDate;

	public PurchaseResponse(String jsonString)throws JSONException
	{
		JSONObject json = new JSONObject(jsonString);

		if (json.has("orderId")) {
			this.orderId = json.getString("orderId");
		}
		if (json.has("orderDate")) {
			this.orderDate = json.getString("orderDate");
		}

		if (json.has("errors")) {
			errors = new ArrayList<Error>();

			JSONArray jsonArray = json.getJSONArray("errors");

			for (int i=0;i<jsonArray.length();i++) {
				JSONObject error = jsonArray.getJSONObject(i);
				// Each array element needs both code and message; otherwise JSONException aborts
				// the whole parse.
				Error err = new Error(error.getInt("code"), error.getString("message"));
				errors.add(err);
			}
		}
	}
	public PurchaseResponse(String orderId, String orderDate) {
		super();
		this.orderId = orderId;
		this.orderDate = orderDate;
	}
	/**
	 * Produces one line per error; e.g. code 2 with message x gives 2 - x followed by a newline.
	 */
	public String formatErrors() {
		StringBuilder builderError = new StringBuilder();
		for (Error err : errors) {
			builderError.append(String.valueOf(err.getCode())).append(" - ").append(err.getMessage()).append("\n");
		}
		return builderError.toString();
	}
	public ArrayList<Error> getErrors() {
		return errors;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public String getOrderId() {
		return orderId;
	}
}
