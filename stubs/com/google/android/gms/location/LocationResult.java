// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;

/** One reported location. */
public final class LocationResult {
	private final Location location;

	LocationResult(Location location) {
		this.location = location;
	}

	public Location getLastLocation() {
		return location;
	}
}
