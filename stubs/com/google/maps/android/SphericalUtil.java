// Stand-in for the Google Maps Android utility library (absent here): only the members the app calls.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

/** Distances on the earth's surface. */
public class SphericalUtil {
	private static final double EARTH_RADIUS = 6371009.0;

	private SphericalUtil() {
	}

	/** The great-circle distance in metres (haversine). */
	public static double computeDistanceBetween(LatLng from, LatLng to) {
		double lat1 = Math.toRadians(from.latitude);
		double lat2 = Math.toRadians(to.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(to.longitude - from.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
