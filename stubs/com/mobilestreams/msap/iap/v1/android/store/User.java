/*
 * Stand-in for the MSAP store SDK's User: the store's buyer, known by an id (the device's id).
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

	final String id;

	public User(String id) {
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in.readString());
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
