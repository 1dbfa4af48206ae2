// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

/** Told each location Android's LocationManager reports, and when no provider is left on. */
public abstract class LocationCallback {
	public void onLocationResult(LocationResult result) {
	}

	public void onLocationAvailability(LocationAvailability availability) {
	}
}
