/*
 * Stand-in for the Amazon IAP SDK's Receipt, which no registry here serves: the proof of one paid
 * purchase. The stand-in cancels no purchase.
 */
package com.amazon.device.iap.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports no cancellation: isCanceled gives false and getCancelDate null, unlike the Amazon SDK's
 * receipts for cancelled purchases.
 */
public final class Receipt {

	private final String receiptId;
	private final String sku;
	private final ProductType productType;
	private final Date purchaseDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public boolean isCanceled() {
		return false;
	}

	public Date getCancelDate() {
		return null;
	}

	public JSONObject toJSON() {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("receiptId", receiptId);
		fields.put("sku", sku);
		fields.put("productType", productType.toString());
		fields.put("purchaseDate", purchaseDate.getTime());
		return new JSONObject(fields);
	}
}
