/*
 * Stand-in for the MSAP store SDK's Deliverable: what the store hands over with a completed
 * purchase, for the app to report delivered. The stand-in store delivers no content of its own, so
 * a deliverable holds nothing.
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.os.Parcel;
import android.os.Parcelable;

public class Deliverable implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<Deliverable> CREATOR = new Parcelable.Creator<Deliverable>() {
		public Deliverable createFromParcel(Parcel in) {
			return new Deliverable();
		}

		public Deliverable[] newArray(int size) {
			return new Deliverable[size];
		}
	};
}
