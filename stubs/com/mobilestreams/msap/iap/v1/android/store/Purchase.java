/*
 * Stand-in for the MSAP store SDK's Purchase: a user's purchase of a product, created by
 * COMMAND_CREATE_PURCHASE and completed (stamped with its success time and given its deliverable)
 * by COMMAND_COMPLETE_PURCHASE.
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.os.Parcel;
import android.os.Parcelable;

public class Purchase implements Parcelable {

	static final String STATUS_CREATED = "purchase.status.created";
	static final String STATUS_COMPLETED = "purchase.status.completed";

	final String id;
	final User user;
	private final Product product;
	String status;
	long successTime;
	Deliverable deliverable;

	Purchase(String id, User user, Product product, String status, long successTime,
			Deliverable deliverable) {
		this.id = id;
		this.user = user;
		this.product = product;
		this.status = status;
		this.successTime = successTime;
		this.deliverable = deliverable;
	}

	public Product getProduct() {
		return product;
	}

	public Deliverable getDeliverable() {
		return deliverable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeParcelable(user, flags);
		dest.writeParcelable(product, flags);
		dest.writeString(status);
		dest.writeLong(successTime);
		dest.writeParcelable(deliverable, flags);
	}

	public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
		public Purchase createFromParcel(Parcel in) {
			ClassLoader loader = Purchase.class.getClassLoader();
			return new Purchase(in.readString(), (User) in.readParcelable(loader),
					(Product) in.readParcelable(loader), in.readString(), in.readLong(),
					(Deliverable) in.readParcelable(loader));
		}

		public Purchase[] newArray(int size) {
			return new Purchase[size];
		}
	};
}
