// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

/** Whether any location provider is on. */
public final class LocationAvailability {
	private final boolean available;

	LocationAvailability(boolean available) {
		this.available = available;
	}

	public boolean isLocationAvailable() {
		return available;
	}
}
