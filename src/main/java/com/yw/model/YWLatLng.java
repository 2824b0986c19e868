/*
 * An immutable pair of doubles that crosses screens by writing latitude then longitude into a
 * Parcel and reading them back in that same order.
 */
package com.yw.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position in degrees, handed between screens as a Parcelable.
 */
public class YWLatLng implements Parcelable {

	public final double latitude;
	public final double longitude;

	public YWLatLng(double lat, double lng) {
		latitude = lat;
		longitude = lng;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Creator<YWLatLng> CREATOR = new Creator<YWLatLng>() {
		@Override
		public YWLatLng createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readDouble fills latitude,
			// which matches writeToParcel's order.
			return new YWLatLng(in.readDouble(), in.readDouble());
		}

		@Override
		public YWLatLng[] newArray(int size) {
			return new YWLatLng[size];
		}
	};
}
