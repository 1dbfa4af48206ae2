// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Where the map's camera looks, and how close. */
public final class CameraPosition implements Parcelable {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(target.latitude);
		out.writeDouble(target.longitude);
		out.writeFloat(zoom);
	}

	public static final Parcelable.Creator<CameraPosition> CREATOR = new Parcelable.Creator<CameraPosition>() {
		@Override
		public CameraPosition createFromParcel(Parcel in) {
			LatLng target = new LatLng(in.readDouble(), in.readDouble());
			return new CameraPosition(target, in.readFloat());
		}

		@Override
		public CameraPosition[] newArray(int size) {
			return new CameraPosition[size];
		}
	};
}
