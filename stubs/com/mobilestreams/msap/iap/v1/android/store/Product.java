/*
 * Stand-in for the MSAP store SDK's Product: a catalogue entry with its attributes (such as
 * "description") and the payment methods it can be bought with, each with a name, a remark and a
 * price.
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Product implements Parcelable {

	private final String id;
	private final String name;
	private final int type;
	private final Bundle attributes;
	private final ArrayList<String> paymentMethods;
	/** One Bundle a payment method: its name, remark, amount and currency. */
	private final Bundle paymentMethodDetails;

	public Product(String id, String name, int type) {
		this(id, name, type, new Bundle(), new ArrayList<String>(), new Bundle());
	}

	private Product(String id, String name, int type, Bundle attributes,
			ArrayList<String> paymentMethods, Bundle paymentMethodDetails) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.attributes = attributes;
		this.paymentMethods = paymentMethods;
		this.paymentMethodDetails = paymentMethodDetails;
	}

	public void putAttribute(String attribute, String value) {
		attributes.putString(attribute, value);
	}

	public void putPaymentMethod(String method, String methodName, String remark, Price price) {
		Bundle details = new Bundle();
		details.putString("name", methodName);
		details.putString("remark", remark);
		details.putDouble("amount", price.getAmount());
		details.putString("currency", price.getCurrency());
		paymentMethods.add(method);
		paymentMethodDetails.putBundle(method, details);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean containsAttribute(String attribute) {
		return attributes.containsKey(attribute);
	}

	public String getAttributeValue(String attribute) {
		return attributes.getString(attribute);
	}

	public String[] listPaymentMethods() {
		return paymentMethods.toArray(new String[paymentMethods.size()]);
	}

	public String getPaymentMethodName(String method) {
		return paymentMethodDetails.getBundle(method).getString("name");
	}

	public String getPaymentMethodRemark(String method) {
		return paymentMethodDetails.getBundle(method).getString("remark");
	}

	public Price getPaymentMethodPrice(String method) {
		Bundle details = paymentMethodDetails.getBundle(method);
		return new Price(details.getDouble("amount"), details.getString("currency"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeBundle(attributes);
		dest.writeStringList(paymentMethods);
		dest.writeBundle(paymentMethodDetails);
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		public Product createFromParcel(Parcel in) {
			return new Product(in.readString(), in.readString(), in.readInt(), in.readBundle(),
					in.createStringArrayList(), in.readBundle());
		}

		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
